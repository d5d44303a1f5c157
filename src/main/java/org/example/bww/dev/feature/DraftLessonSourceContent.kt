/*
 * Draws the source at an index as a full-width text button labelled with its title. A tap calls
 * openDraftSource with the activity and externalError.
 */
package org.example.bww.dev.feature

import android.app.Activity
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class DraftLessonSourceContent(
    private val items: List<Any?>,
    private val activity: Activity?,
    private val externalError: String,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
            // Items must be DraftSource, or this cast throws.
            val source = items[index] as DraftSource
            // When activity is null the button is disabled, so the click handler runs only with a
            // non-null activity.
            TextButton({ openDraftSource(activity, source, externalError) }, Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = activity != null, content = { Text(source.title) })
        }
}
