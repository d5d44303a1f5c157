/*
 * Turns a per-topic key function into an index-based one by looking up the topic in items.
 */
package org.example.bww.dev.feature

import org.example.bww.dev.core.model.Topic

internal class TopicScreenItemKey(private val key: (Topic) -> Any, private val items: List<Topic>) : (Int) -> Any {
    override operator fun invoke(p1: Int) = key(items[p1])
}
