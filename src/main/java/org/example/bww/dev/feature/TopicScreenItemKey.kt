/*
 * Turns a per-topic key function into an index-based one by looking up the topic in items.
 * Maps an index to the key the supplied function derives for the lesson at that index.
 * One generic class serves both the Topic and the Lesson lists.
 */
package org.example.bww.dev.feature

internal class TopicScreenItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
