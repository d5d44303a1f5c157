/*
 * Builds the rows of a lesson reader as keyed items in a lazy list, in a fixed top-to-bottom
 * order. Every piece of state it reads or changes is owned and passed in by the caller: the text
 * size step, the expanded block ids and the two show/hide flags for sources and review details.
 * Taps either change that state directly or hand control back through the model, the navigation
 * callbacks or the passed scroll state. Sources and review details are added as list items only
 * while their flags are true, so they appear when the caller's state changes.
 */
package org.example.bww.dev.feature

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.LibraryBooks
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.example.bww.dev.R
import org.example.bww.dev.core.design.MatriShebaButton

// Items of the draft lesson reader list: header, actions, reader settings, the notice,
// the lesson blocks, progress, services, sources, navigation and the review details.
private fun LazyListScope.DraftLessonBodyItems(
    blocks: List<DraftBlock>,
    lesson: DraftLesson,
    isEnglish: Boolean,
    colors: ColorScheme,
    model: WellbeingViewModel,
    topicId: String,
    readerState: MutableState<Boolean>,
    audioReady: Boolean,
    textScaleStep: MutableIntState,
    smallerDescription: String,
    largerDescription: String,
    expandedBlockIds: MutableState<Set<String>>,
    selectedBlockIds: Set<String>,
    isCompleted: Boolean,
    onServices: () -> Unit,
    showReferences: MutableState<Boolean>,
    activity: Activity,
    openLinkError: String,
    onAllTopics: () -> Unit,
    onSavedItems: () -> Unit,
    scope: CoroutineScope,
    listState: LazyListState,
    showReviewSection: MutableState<Boolean>,
) {
    // The first item has index 0, which is where the back-to-top button scrolls to.
    item("reader_header") {
        readerHeader(lesson, isEnglish, colors)
    }
    item("reader_actions") {
        readerActions(model, topicId, readerState, audioReady)
    }
    item("reader_settings") {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Switches between "bn" and "en" based on the current language, and the button label
            // shows the language now in use.
            OutlinedButton(onClick = { model.setLanguage(if (isEnglish) "bn" else "en") }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("reader_language")) {
                Text(if (isEnglish) "English" else "বাংলা")
            }
            Row(Modifier, Arrangement.spacedBy(8.dp), Alignment.Top) {
                // The step always stays within 0..2. The coercion and the enabled check both
                // enforce this. For example, at step 1 a tap gives 0, and the button then turns
                // off.
                OutlinedButton(onClick = { textScaleStep.intValue = (textScaleStep.intValue - 1).coerceAtLeast(0) }, modifier = Modifier.weight(1f).heightIn(min = 48.dp).testTag("reader_smaller").semantics{contentDescription=smallerDescription}, enabled = textScaleStep.intValue > 0) { Icon(Icons.Filled.Remove, null); Text(stringResource(R.string.reader_font_smaller)) }
                // Same rule at the upper end: from step 1 a tap gives 2, and 2 disables this
                // button.
                OutlinedButton(onClick = { textScaleStep.intValue = (textScaleStep.intValue + 1).coerceAtMost(2) }, modifier = Modifier.weight(1f).heightIn(min = 48.dp).testTag("reader_larger").semantics{contentDescription=largerDescription}, enabled = textScaleStep.intValue < 2) { Icon(Icons.Filled.Add, null); Text(stringResource(R.string.reader_font_larger)) }
            }
            // This line is shown every time, whatever value audioReady has.
            Text(stringResource(R.string.draft_audio_unavailable), style = MaterialTheme.typography.bodySmall)
        }
    }
    item("reader_warning") {
        Text(stringResource(R.string.medical_help_notice), modifier = Modifier.testTag("reader_review_notice"), style = MaterialTheme.typography.bodyMedium, color = colors.primary)
    }
    // Blocks are keyed by their raw id. Keys must be unique across the whole list, so an id that
    // repeats, or that equals a fixed key such as "progress", would clash.
    items(blocks, key = { it.id }) { block ->
        val isExpanded = block.id in expandedBlockIds.value
        val isSelected = block.id in selectedBlockIds
        ReaderBlock(block, lesson, isEnglish, isExpanded, isSelected) {
            // Replaces the set instead of changing it in place, so the state write is seen. A tap
            // removes the id if the block is expanded and adds it if not.
            expandedBlockIds.value = if (isExpanded) expandedBlockIds.value - block.id else expandedBlockIds.value + block.id
        }
    }
    // The label depends only on isCompleted. The tap passes just the topic id to the model.
    item("progress") { MatriShebaButton({ model.completed(topicId) }, Modifier.fillMaxWidth().testTag("complete_draft_topic")) { Text(stringResource(if(isCompleted) R.string.mark_incomplete else R.string.mark_complete)) } }
    item("services") { MatriShebaButton(onServices, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("draft_services")) { Icon(Icons.Filled.LocationOn, null); Text(stringResource(R.string.open_nearby_services)) } }
    item("references_toggle") {
        // Flipping this flag adds or removes the source items below on the next composition.
        TextButton(onClick = { showReferences.value = !showReferences.value }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("reader_sources")) {
            Icon(Icons.Filled.LibraryBooks, null)
            Text(stringResource(R.string.show_sources_and_review))
        }
    }
    if (showReferences.value) {
        // Reads lesson.blocks, not the blocks parameter. It keeps only sources-and-review blocks
        // that have text or are tables. The "source_" prefix keeps these keys apart from the main
        // block keys. The blocks are shown collapsed, unselected and without a toggle action.
        items(lesson.blocks.filter { it.group == "sources-and-review" && (it.text.isNotBlank() || it.type == "table") }, key = { "source_${it.id}" }) { block ->
            ReaderBlock(block, lesson, isEnglish, expanded = false, selected = false, onToggle = {})
        }
        // Keys use the URL, so two sources with the same URL would clash. runCatching catches a
        // failed start, for example when no app can handle the link, and shows openLinkError in a
        // short toast instead.
        items(lesson.sources, key = { "link_${it.url}" }) { s ->
            TextButton({ runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, s.url.toUri())) }.onFailure { Toast.makeText(activity, openLinkError, Toast.LENGTH_SHORT).show() } }, Modifier.fillMaxWidth().testTag("source_link_${s.id}")) { Icon(Icons.Filled.Language, null); Text(s.title) }
        }
    }
    item("navigation") { Column(verticalArrangement=Arrangement.Top){
        OutlinedButton(onAllTopics,Modifier.fillMaxWidth().heightIn(min=48.dp).testTag("draft_all_topics")) { Text(stringResource(R.string.open_all_topics)) }
        TextButton(onSavedItems,Modifier.fillMaxWidth().heightIn(min=48.dp).testTag("draft_saved_items")) { Icon(Icons.Filled.Bookmark,null); Text(stringResource(R.string.open_saved_items)) }
        // animateScrollToItem is a suspend function, so it runs in the passed scope. Index 0 is
        // the reader header.
        TextButton({scope.launch{listState.animateScrollToItem(0)}},Modifier.fillMaxWidth().heightIn(min=48.dp).testTag("reader_top")) { Icon(Icons.Filled.ArrowUpward,null); Text(stringResource(R.string.reader_back_to_top)) }
    } }
    if (showReviewSection.value) {
    // Lists the source version, file name, hash, each review flag on its own line, and then the
    // quality report.
    item("qa") { Column(verticalArrangement=Arrangement.spacedBy(8.dp)) { Text(lesson.sourceVersion); Text(lesson.sourceFilename); Text("SHA-256: ${lesson.sourceHash}"); lesson.reviewFlags.forEach { Text(it) }; Text(lesson.qualityReport) } }
    }
}
