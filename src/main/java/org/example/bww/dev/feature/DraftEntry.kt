package org.example.bww.dev.feature

/**
 * One entry in the dev-draft mapping: a topic id and the path of its draft.
 */
data class DraftEntry(
    val topicId: String,
    val path: String,
)
