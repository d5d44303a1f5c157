/*
 * Row content that shows a lesson's title, passing the user's bengali preference to the title's
 * text function to choose what is shown.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import org.example.bww.dev.core.data.UserPreferences
import org.example.bww.dev.core.model.Lesson

internal class LessonLabel(private val lesson: Lesson, private val prefsDelegate: State<UserPreferences>) : @Composable ((RowScope) -> Unit) {
    @Composable
    override operator fun invoke(scope: RowScope) {
        // The value is read inside the composable, so a change to the preferences state recomposes
        // this label.
        Text(lesson.title.text(prefsDelegate.value.bengali))
    }
}
