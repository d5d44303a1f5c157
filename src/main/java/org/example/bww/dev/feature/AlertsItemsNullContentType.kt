/*
 * Supplies a null content type for every alerts list item.
 */
package org.example.bww.dev.feature

/** Default content type of an alerts list item: none. */
object AlertsItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
