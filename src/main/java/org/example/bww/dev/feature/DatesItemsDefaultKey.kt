/*
 * Ignores its argument and always returns null, whatever value it gets.
 */
package org.example.bww.dev.feature

internal object DatesItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
