/*
 * Holds the per-lesson flags, both false until set.
 */
package org.example.bww.dev.core.data

data class LearningRecord(
    val lessonId: String,
    val saved: Boolean = false,
    val completed: Boolean = false
)
