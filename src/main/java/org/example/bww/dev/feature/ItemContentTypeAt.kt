/*
 * Maps an index to contentType applied to the item at that index.
 */
package org.example.bww.dev.feature

private class ItemContentTypeAt(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
