/*
 * Turns a list index into a key by applying key to that item.
 */
package org.example.bww.dev.feature

internal class DraftLessonBlockKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
