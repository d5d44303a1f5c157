/*
 * Turns an item content-type function into an index lookup over one list.
 */
package org.example.bww.dev.feature

/** Maps a list index to the content type of the item at that index. */
class AlertsItemsContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
