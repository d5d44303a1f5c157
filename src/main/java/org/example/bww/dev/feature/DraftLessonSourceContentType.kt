/*
 * Turns a list index into a content type by applying contentType to that item, possibly null.
 */
package org.example.bww.dev.feature

internal class DraftLessonSourceContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
