/*
 * Renders the lesson at a given list index as a LessonCard. It reads the preference and
 * learning-record State values during composition, so the row recomposes when either changes.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import org.example.bww.dev.core.data.UserPreferences
import org.example.bww.dev.core.data.LearningRecord
import org.example.bww.dev.core.model.Lesson

class TopicScreenLessonCardItem(
    private val items: List<Lesson>,
    private val openLesson: (Lesson) -> Unit,
    private val prefs: State<UserPreferences>,
    private val records: State<List<LearningRecord>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val lesson = items[index]
        val ph = prefs.value
        val recs = records.value
        // A lesson counts as completed when any record with its id is flagged completed, so
        // duplicate records change nothing and an empty list gives false.
        val completed = recs.any { it.lessonId == lesson.id && it.completed }
        val onClick = remember(openLesson, lesson) { { openLesson(lesson) } }
        LessonCard(
            lesson = lesson,
            bn = ph.bengali,
            complete = completed,
            onClick = onClick,
        )
    }
}
