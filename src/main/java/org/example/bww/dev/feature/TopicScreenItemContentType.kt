/*
 * Maps an index to the content type the supplied function gives that lesson; null passes through.
 */
package org.example.bww.dev.feature

import org.example.bww.dev.core.model.Lesson

class TopicScreenItemContentType(
    private val contentType: (Lesson) -> Any?,
    private val items: List<Lesson>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
