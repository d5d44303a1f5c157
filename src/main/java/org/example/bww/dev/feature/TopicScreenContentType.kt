/*
 * Turns a per-topic content-type function into an index-based one. The index must lie within
 * items.
 */
package org.example.bww.dev.feature

import org.example.bww.dev.core.model.Topic

internal class TopicScreenContentType(private val contentType: (Topic) -> Any, private val items: List<Topic>) : (Int) -> Any {
    override operator fun invoke(index: Int) = contentType(items[index])
}
