/*
 * Maps an index to the key the supplied function derives for the lesson at that index.
 */
package org.example.bww.dev.feature

import org.example.bww.dev.core.model.Lesson

class TopicScreenItemKey(
    private val key: (Lesson) -> Any,
    private val items: List<Lesson>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
