package org.example.bww.dev.core.model

/** Lesson↔topic join row. */
data class TopicLesson(
    val topicId: String,
    val lessonId: String,
    val debugOnly: Boolean,
)
