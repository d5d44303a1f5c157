/*
 * Decides, from a draft index read from the app assets, which topics use the new lesson screen.
 * Every call to rememberDraftIndex starts its own background read, keyed on the asset manager, and
 * yields a DraftIndex recomposed when the read ends. The preview shows a notice and open button
 * only for listed topics, while the route waits for loading, then picks the lesson screen or the
 * legacy topic screen.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.example.bww.dev.R

// Loads the draft index from the app assets off the main thread; starts empty and not ready.
@Composable
private fun rememberDraftIndex(): DraftIndex {
    val context = LocalContext.current
    val assets = context.assets
    return produceState(initialValue = DraftIndex(), assets) {
        value = withContext(Dispatchers.IO) {
            // Any exception from the read becomes a ready, failed index, so screens leave the
            // loading state and show the failure text.
            runCatching { readDraftIndex(assets) }
                .fold({ ids -> DraftIndex(ids = ids, ready = true) }, { DraftIndex(ready = true, failed = true) })
        }
    }.value
}

@Composable
fun rememberDocxFirstTopics(): Set<String> = rememberDraftIndex().ids

@Composable
fun DocxFirstTopicPreview(topicId: String, open: (String) -> Unit) {
    val index = rememberDraftIndex()
    if (index.failed) {
        Text(stringResource(R.string.draft_load_failed))
    }
    // The failure text above still shows even when this early return skips the notice and button.
    if (topicId !in index.ids) return
    Text(stringResource(R.string.medical_help_notice), style = MaterialTheme.typography.bodyMedium)
    OutlinedButton(
        onClick = { open(topicId) },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .testTag("draft_$topicId"),
    ) {
        Text(stringResource(R.string.open_topic))
    }
}

@Composable
fun DocxFirstTopicRoute(
    vm: WellbeingViewModel,
    topicId: String?,
    openLegacy: (String) -> Unit,
    allTopics: () -> Unit,
    savedItems: () -> Unit,
    services: () -> Unit,
) {
    val index = rememberDraftIndex()
    // Failure is checked first because a failed index is also marked ready and would otherwise
    // reach the topic choice.
    if (index.failed) {
        Text(stringResource(R.string.draft_load_failed))
        return
    }
    if (!index.ready) {
        Text(stringResource(R.string.draft_loading))
        return
    }
    // Topics in the draft index get the new lesson screen; the rest fall back to the legacy topic screen.
    if (topicId != null && topicId in index.ids) {
        DocxFirstLessonScreen(vm, topicId, allTopics, savedItems, services)
    } else {
        TopicScreen(vm, topicId, openLegacy, allTopics) {}
    }
}
