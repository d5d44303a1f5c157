/*
 * Adds lazy-list rows, one per related lesson, whose labels follow the user's language preference.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.example.bww.dev.core.data.UserPreferences
import org.example.bww.dev.core.model.Lesson

// Related lessons of the lesson screen: one full-width button per lesson that opens it by id
internal fun LazyListScope.lessonItemContent(
    lessons: List<Lesson>,
    open: (String) -> Unit,
    prefs: State<UserPreferences>,
) {
    // Each button is at least 48 dp tall and passes only the lesson id to open.
    items(lessons) { related ->
        TextButton(
            onClick = { open(related.id) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        ) {
            // Reading prefs.value during composition makes the label recompose when the bengali
            // preference changes.
            Text(related.title.text(prefs.value.bengali))
        }
    }
}
