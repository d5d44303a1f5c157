/*
 * Turns an item key function into an index lookup.
 */
package org.example.bww.dev.feature

/** Maps a list index to the key of the item at that index. */
class AlertsItemsKey<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * An index outside the list throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
