/*
 * Renders the lesson at a given index as a full-width outlined button, at least 48dp tall, that
 * opens the lesson when clicked. The label comes from topicScreenButtonContent, which receives the
 * shared preference State.
 */
package org.example.bww.dev.feature

import org.example.bww.dev.core.data.UserPreferences
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import org.example.bww.dev.core.model.Lesson

class TopicScreenOutlinedButtonItem(
    private val items: List<Lesson>,
    private val openLesson: (Lesson) -> Unit,
    private val prefs: State<UserPreferences>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val lesson = items[index]
        // The click lambda is remembered, so it keeps its identity across recompositions until
        // openLesson or lesson changes.
        val onClick = remember(openLesson, lesson) { { openLesson(lesson) } }
        OutlinedButton(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .testTag("lesson_${lesson.id}"),
            content = { LessonLabel(lesson, prefs)(this) },
        )
    }
}
