/*
 * Maps a list index to the key computed for the item at that index.
 */
package org.example.bww.dev.feature

private class ItemKeyAt(private val key: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
