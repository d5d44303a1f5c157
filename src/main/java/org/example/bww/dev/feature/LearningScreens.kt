/*
 * Renders lesson content with Jetpack Compose: LessonCard draws a tappable summary tile,
 * LessonScreen lays out one lesson as a lazy list of sections, and JourneyScreen shows a
 * stage-based checklist. Both screens read state flows from WellbeingViewModel with
 * collectAsStateWithLifecycle, so the UI recomposes whenever those flows emit. They change state
 * only through the view model's checked, completed and saved calls. Checklist progress is shared
 * through string keys: lesson steps use the lesson id plus the step index, and journey steps use
 * the stored stage text plus the index. ChecklistRow is the one toggle used for both.
 */
package org.example.bww.dev.feature

import android.app.Activity
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.example.bww.dev.R
import org.example.bww.dev.core.design.Panel
import org.example.bww.dev.core.design.MatriShebaButton
import org.example.bww.dev.core.design.AccessibleTeal as accessibleTeal
import org.example.bww.dev.core.design.Indigo as indigo
import org.example.bww.dev.core.design.Ink as ink
import org.example.bww.dev.core.media.ReviewedAudio
import org.example.bww.dev.core.model.Lesson
import org.example.bww.dev.core.model.Stage

/**
 * Summary tile for one lesson. The bn flag picks which variant each localized text shows, and
 * complete only adds a status line, so the caller decides whether the lesson counts as completed.
 * The test tag embeds the lesson id so each card can be found on its own.
 */
@Composable
fun LessonCard(lesson: Lesson, bn: Boolean, complete: Boolean, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("lesson_${lesson.id}"),
        colors = CardDefaults.cardColors(containerColor = topicColor(lesson.track), contentColor = ink),
    ) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Image(painterResource(illustration(lesson.track)), null, Modifier.fillMaxWidth().height(118.dp))
            Text(lesson.title.text(bn), style = MaterialTheme.typography.titleLarge, color = indigo)
            // Shows the first checklist item as a teaser. With an empty checklist it falls back to
            // the track's name string.
            Text(lesson.checklist.firstOrNull()?.text(bn) ?: stringResource(trackName(lesson.track)), style = MaterialTheme.typography.bodyMedium)
            Text(stringResource(R.string.picture_text), style = MaterialTheme.typography.bodyMedium)
            // The note appears only when the lesson is flagged as reviewed and the clip for the
            // current variant exists. With bn true it checks audioBn, otherwise audioEn, so a
            // reviewed lesson with a null audioBn shows no note when bn is true.
            if (lesson.audioReviewed && (if (bn) lesson.audioBn else lesson.audioEn) != null) {
                Text(stringResource(R.string.reviewed_audio))
            }
            if (lesson.demo) Text(stringResource(R.string.pending_review), style = MaterialTheme.typography.labelLarge)
            if (complete) Text(stringResource(R.string.completed), color = indigo)
            Text(stringResource(R.string.open_lesson), color = accessibleTeal, style = MaterialTheme.typography.titleMedium)
        }
    }
}

/**
 * Full lesson page, looked up by id. The open callback receives routes of the form "lesson/" plus
 * a lesson id for related lessons, and activity is handed to sourceLink for opening source URLs.
 */
@Composable
fun LessonScreen(vm: WellbeingViewModel, id: String, activity: Activity, open: (String) -> Unit) {
    val prefs by vm.prefs.collectAsStateWithLifecycle()
    val learning by vm.learning.collectAsStateWithLifecycle()
    val progress by vm.checklist.collectAsStateWithLifecycle()
    // An unknown id renders only the empty-content message and returns early, before the list or
    // any saveable state is created.
    val lesson = vm.graph.catalogue.lessons.firstOrNull { it.id == id } ?: return Text(stringResource(R.string.content_empty), Modifier.padding(24.dp))
    val record = learning.firstOrNull { it.lessonId == id }
    // Keyed on id, so moving to another lesson resets the confirmation, while it still survives
    // configuration changes for the same lesson.
    var feedback by rememberSaveable(id) { mutableStateOf(false) }
    // Resolved here because stringResource is composable and cannot be called inside the click
    // lambda that passes this text to sourceLink.
    val external = stringResource(R.string.external_missing)
    LazyColumn(
        Modifier.testTag("screen_lesson"),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        item { Text(lesson.title.text(prefs.bengali), style = MaterialTheme.typography.headlineMedium, color = indigo) }
        item {
            SectionTitle(stringResource(R.string.look))
            Illustration(lesson, prefs.bengali)
        }
        item {
            SectionTitle(stringResource(R.string.understand))
            Spacer(Modifier.height(8.dp))
            Text(lesson.body.text(prefs.bengali), style = MaterialTheme.typography.bodyLarge)
        }
        item { ReviewedAudio(lesson, prefs.bengali) }
        item {
            Panel(Modifier, true) {
                SectionTitle(stringResource(R.string.try_action))
                // Each step's progress key is the lesson id joined to its index: lesson "a1", step
                // 2 gives "a1-2". Reordering checklist items therefore moves saved ticks onto
                // different steps.
                lesson.checklist.forEachIndexed { index, text ->
                    val key = "${lesson.id}-$index"
                    // A step counts as done only if some progress entry has this key and is
                    // checked. No entry at all means unchecked.
                    val done = progress.any { it.key == key && it.checked }
                    ChecklistRow(
                        text.text(prefs.bengali),
                        done,
                        Modifier.testTag("lesson_check_$index"),
                    ) { vm.checked(key, it) }
                }
            }
        }
        item {
            NoticePanel(stringResource(R.string.question), stringResource(R.string.question_prompt), R.drawable.ms_help, topicColor(lesson.track)) {
                // Both buttons only set the local feedback flag, and nothing is sent from this
                // screen.
                OutlinedButton({ feedback = true }, Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
                    ExternalText("message_draft")
                }
                TextButton({ feedback = true }, Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
                    ExternalText("question")
                }
                // A polite live region lets screen readers announce the confirmation once it
                // appears.
                if (feedback) Text(stringResource(R.string.question_feedback), Modifier.semantics { liveRegion = LiveRegionMode.Polite })
            }
        }
        item {
            // Calls vm.completed on every tap. The label shows mark_incomplete only when the
            // record's completed flag is true, and mark_complete otherwise, including when no
            // record exists yet.
            MatriShebaButton({ vm.completed(lesson.id) }, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("complete_lesson")) {
                Text(stringResource(if (record?.completed == true) R.string.mark_incomplete else R.string.mark_complete))
            }
        }
        item {
            OutlinedButton({ vm.saved(lesson.id) }, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("save_lesson")) {
                Text(stringResource(if (record?.saved == true) R.string.unsave else R.string.save))
            }
        }
        // Completion wins over saving: a lesson that is both saved and completed shows only
        // complete_success. The item is left out entirely when there is no record or neither flag
        // is set.
        if (record?.saved == true || record?.completed == true) {
            item {
                Text(
                    stringResource(if (record?.completed == true) R.string.complete_success else R.string.save_success),
                    Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                )
            }
        }
        item {
            Panel(Modifier, true) {
                SectionTitle(stringResource(R.string.sources))
                Text(stringResource(if (lesson.demo) R.string.pending_review else R.string.review_approved))
                val reviewer = lesson.reviewer
                // A null or blank reviewer both fall back to the reviewer_missing string.
                Text(if (reviewer.isNullOrBlank()) stringResource(R.string.reviewer_missing) else reviewer)
                Text(stringResource(R.string.source_note))
                Text("${stringResource(R.string.version)} ${lesson.version}")
                lesson.reviewedAt?.let { Text(it) }
                lesson.nextReviewAt?.let { Text("${stringResource(R.string.notice_expiry)} $it") }
                for (source in lesson.sources) {
                    Text(source.title)
                    Text(source.limitation.text(prefs.bengali))
                    // Each source gets its own button, which hands the URL and the pre-resolved
                    // external text to sourceLink.
                    TextButton({ sourceLink(activity, source.url, external) }, Modifier.heightIn(min = 48.dp)) {
                        ExternalText("source")
                    }
                }
            }
        }
        item {
            WarmText(stringResource(R.string.no_location_default))
            ExternalText("no_location")
        }
        // Related lessons share the current track but exclude the current lesson. They are
        // recomputed from the catalogue on each recomposition.
        val related = vm.graph.catalogue.lessons.filter { it.track == lesson.track && it.id != lesson.id }
        // Keyed by lesson id so list items keep their identity. Complete is always passed as
        // false, so related cards never show the completed line.
        items(related, key = { it.id }) { item ->
            LessonCard(item, prefs.bengali, false) { open("lesson/" + item.id) }
        }
    }
}

/**
 * The whole row acts as one checkbox: tapping anywhere calls change with the negation of checked.
 * The caller owns the state, so the box only updates after the caller's state changes.
 */
@Composable
fun ChecklistRow(label: String, checked: Boolean, modifier: Modifier = Modifier, change: (Boolean) -> Unit) {
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable { change(!checked) }
            .semantics(mergeDescendants = true) {
                // Merged semantics give accessibility services a single checkbox node with an
                // on/off state, instead of separate nodes for the row and the box.
                role = Role.Checkbox
                toggleableState = if (checked) ToggleableState.On else ToggleableState.Off
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With a null onCheckedChange the Checkbox is display-only, and taps are handled only by
        // the row, so one tap cannot toggle twice.
        Checkbox(checked, null)
        Text(label, Modifier.weight(1f).padding(start = 10.dp), style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * Journey checklist for the stage held in prefs.stage, which is stored as text and parsed into
 * Stage here.
 */
@Composable
fun JourneyScreen(vm: WellbeingViewModel) {
    val progress by vm.checklist.collectAsStateWithLifecycle()
    val prefs by vm.prefs.collectAsStateWithLifecycle()
    // An unrecognized stage name makes valueOf throw, and runCatching turns that into null, which
    // is shown as stage_none.
    val stage = runCatching { Stage.valueOf(prefs.stage) }.getOrNull()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        SectionTitle(stringResource(R.string.journey))
        Text(stage?.let { stringResource(stageName(it)) } ?: stringResource(R.string.stage_none))
        Text(stringResource(R.string.journey_body))
        // Keys use the raw stored stage text, so stage "X" at index 0 gives "journey-X-0". Ticks
        // are therefore kept per stage, and switching stages shows a separate set.
        journeyLabels(stage).forEachIndexed { index, label ->
            val key = "journey-${prefs.stage}-$index"
            ChecklistRow(stringResource(label), progress.any { it.key == key && it.checked }) { vm.checked(key, it) }
        }
    }
}
