/*
 * Adapts a String callback into a no-argument handler that passes topic.topicId to open.
 */
package org.example.bww.dev.feature

import org.example.bww.dev.core.model.Topic

/** Click handler that opens a topic by its id. */
private class OpenTopicClick(private val open: (String) -> Unit, private val topic: Topic) : () -> Unit {
    override fun invoke() = open(topic.topicId)
}

/** The same click for a callback that takes the whole topic. */
internal fun TopicOpenAction(open: (Topic) -> Unit, topic: Topic): () -> Unit = { open(topic) }
