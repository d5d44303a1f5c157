/*
 * The topic library. LearnScreen lists topics by track with jump buttons, a search field and the
 * TopicFilter filters (track, life stage, region, saved only, available only); with selectedOnly
 * it is the saved list. TopicScreen shows one topic: its linked lessons, saving the topic, the
 * pending note when no lesson is published yet, and the way back to all topics. Saved topics are
 * learning records under the topic's bookmarkKey.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.example.bww.dev.R
import org.example.bww.dev.core.design.MatriShebaButton
import org.example.bww.dev.core.design.Panel
import org.example.bww.dev.core.model.Stage
import org.example.bww.dev.core.model.TopicFilter
import org.example.bww.dev.core.model.Track

/**
 * Lists topics grouped by track after search and filters. With selectedOnly the saved filter is
 * forced on, and the screen uses a separate test tag.
 */
@Composable
fun LearnScreen(model: WellbeingViewModel, onOpenTopic: (String) -> Unit, selectedOnly: Boolean = false) {
    val prefs = model.prefs.collectAsStateWithLifecycle()
    val learning by model.learning.collectAsStateWithLifecycle()
    val catalogue = model.graph.catalogue
    val draftTopics = rememberDocxFirstTopics()
    // A topic counts as published when its topicCatalogue link finds at least one lesson. This is
    // recomputed on every recomposition.
    val published = catalogue.topics.filter { catalogue.topicCatalogue.linked(it.topicId, catalogue.lessons).isNotEmpty() }.map { it.topicId }.toSet()
    // These are the lesson ids of saved learning records. Topic bookmark keys are stored in the
    // same field, as TopicScreen checks.
    val saved = learning.filter { it.saved }.map { it.lessonId }.toSet()
    // The region contexts of the chosen area, which the regional filter matches topics against.
    val regions = catalogue.areas.firstOrNull { it.id == prefs.value.areaId }?.contexts.orEmpty()
    var query by rememberSaveable { mutableStateOf("") }
    // The filter starts with saved set to selectedOnly, and TopicFilterSaver keeps it across
    // recreation.
    var filter by rememberSaveable(stateSaver = TopicFilterSaver) { mutableStateOf(TopicFilter(saved = selectedOnly)) }
    var editing by rememberSaveable { mutableStateOf(false) }
    // The query lives outside filter so typing applies at once without the dialog. saved is forced
    // true in selectedOnly mode whatever the filter holds.
    val current = filter.copy(query = query, saved = filter.saved || selectedOnly)
    // For the available filter, draft topics count as available along with published ones.
    val topics = catalogue.topics.filter { current.matches(it, saved, regions, published + draftTopics) }
    // Tracks keep Track.entries order, and only tracks with at least one matching topic get a
    // heading and a jump button.
    val tracks = Track.entries.filter { track -> topics.any { it.categoryId == track } }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // The list index of each track's heading, after the search row and the jump row.
    val indexes = buildMap { var i = 2; tracks.forEach { track -> put(track, i); i += 1 + topics.count { it.categoryId == track } } }
    val open: (org.example.bww.dev.core.model.Topic) -> Unit = { onOpenTopic(it.topicId) }
    LazyColumn(Modifier.testTag(if (selectedOnly) "screen_saved" else "screen_learn"), listState, PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth().testTag("topic_search"), label = searchTopicsText, singleLine = true)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton({ editing = true }, Modifier.heightIn(min = 48.dp).testTag("topic_filters"), content = filtersOutlinedButtonText)
                // The saved flag is ignored when deciding whether to show the clear button, so the
                // forced saved flag in saved mode does not show it. Clearing keeps the typed
                // query.
                if (filter.copy(saved = false).active) TextButton({ filter = TopicFilter(saved = selectedOnly) }, Modifier.heightIn(min = 48.dp).testTag("topic_clear_filters"), content = clearFiltersButtonText1)
            }
        }
        // Jump buttons scroll to the heading index. With tracks A holding 3 topics and B holding
        // 2, A's heading is at 2 and B's at 2 + 1 + 3 = 6. When any topic matches, the empty item
        // is absent, so these indexes stay right.
        item { FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { tracks.indices.forEach { TrackItem(tracks, it, scope, listState, indexes) } } }
        if (topics.isEmpty()) item(content = brandEmptyItem)
        tracks.forEach { track ->
            val inTrack = topics.filter { it.categoryId == track }
            item { SectionTitle(stringResource(trackName(track))) }
            // Topic rows are keyed by topicId, so a topic id must not repeat within a track.
            items(inTrack.size, TopicScreenItemKey({ it.topicId }, inTrack), TopicScreenContentType({ "topic" }, inTrack)) { LearnTopicItem(inTrack, open, track, published, draftTopics, saved, prefs)(this, it) }
        }
    }
    // The dialog edits a copy of filter. Apply replaces filter and closes the dialog, and cancel
    // only closes it.
    if (editing) TopicFilterDialog(filter, selectedOnly, { filter = it; editing = false }) { editing = false }
}

/** The filter choices; nothing applies until apply is pressed. */
@Composable
private fun TopicFilterDialog(start: TopicFilter, selectedOnly: Boolean, apply: (TopicFilter) -> Unit, cancel: () -> Unit) {
    // draft is seeded from start only when the dialog first composes, so later changes to start do
    // not reach an open dialog.
    var draft by rememberSaveable(stateSaver = TopicFilterSaver) { mutableStateOf(start) }
    AlertDialog(
        onDismissRequest = cancel,
        confirmButton = { MatriShebaButton({ apply(draft) }, Modifier.testTag("apply_filters"), content = applyFiltersButtonText) },
        dismissButton = { TextButton(cancel, content = cancelButtonText) },
        title = filtersText,
        text = {
            LazyColumn(Modifier.heightIn(max = 480.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                item { SectionTitle(stringResource(R.string.category_filter)) }
                // "All tracks" is checked while category is blank, and tapping it either way sets
                // category back to blank.
                item { ChecklistRow(stringResource(R.string.all_tracks), draft.category.isBlank()) { draft = draft.copy(category = "") } }
                // Checking a track stores its name, and unchecking clears it, so at most one track
                // is chosen.
                items(Track.entries.size) { i -> val t = Track.entries[i]; ChecklistRow(stringResource(trackName(t)), draft.category == t.name, Modifier.testTag("filter_${t.name}")) { draft = draft.copy(category = if (it) t.name else "") } }
                item { ageLifeStageText() }
                item { TextButton({ draft = draft.copy(stage = "") }, content = allLifeStagesButtonText) }
                items(Stage.entries.size) { i -> val st = Stage.entries[i]; ChecklistRow(stringResource(stageName(st)), draft.stage == st.name, Modifier.testTag("filter_${st.name}")) { draft = draft.copy(stage = if (it) st.name else "") } }
                item { ChecklistRow(stringResource(R.string.region_relevant), draft.regional, Modifier.testTag("filter_regional")) { draft = draft.copy(regional = it) } }
                if (!selectedOnly) item { ChecklistRow(stringResource(R.string.saved_only), draft.saved, Modifier.testTag("filter_saved")) { draft = draft.copy(saved = it) } }
                item { ChecklistRow(stringResource(R.string.available_only), draft.available, Modifier.testTag("filter_available")) { draft = draft.copy(available = it) } }
                // This resets the whole draft to the defaults, including saved. In saved mode the
                // saved flag is forced back on when the filter is applied.
                item { TextButton({ draft = TopicFilter() }, content = clearFiltersButtonText2) }
            }
        },
    )
}

/**
 * The six fields are stored in a fixed order and restored by position with casts, so both lambdas
 * must change together when TopicFilter gains or reorders a field.
 */
private val TopicFilterSaver = androidx.compose.runtime.saveable.listSaver<TopicFilter, Any>(
    { listOf(it.query, it.category, it.stage, it.regional, it.saved, it.available) },
    { TopicFilter(it[0] as String, it[1] as String, it[2] as String, it[3] as Boolean, it[4] as Boolean, it[5] as Boolean) },
)

/**
 * Shows one topic with its linked lessons, a save toggle under the topic's bookmarkKey, and a way
 * back to all topics. trailing is placed as the last list item.
 */
@Composable
fun TopicScreen(vm: WellbeingViewModel, topicId: String?, openLegacy: (String) -> Unit, allTopics: () -> Unit, trailing: () -> Unit) {
    val prefs = vm.prefs.collectAsStateWithLifecycle()
    val learning = vm.learning.collectAsStateWithLifecycle()
    val catalogue = vm.graph.catalogue
    // A null or unknown topicId shows the content_empty text and returns before any list is built.
    val topic = catalogue.topics.firstOrNull { it.topicId == topicId } ?: return Text(stringResource(R.string.content_empty), Modifier.padding(24.dp))
    val lessons = catalogue.topicCatalogue.linked(topic.topicId, catalogue.lessons)
    // The topic counts as saved when a learning record under its bookmarkKey is marked saved.
    val savedNow = learning.value.any { it.lessonId == topic.bookmarkKey && it.saved }
    // Lesson cards get a function that opens a lesson by its id through openLegacy.
    val open = rememberUpdatedState<(org.example.bww.dev.core.model.Lesson) -> Unit> { openLegacy(it.id) }.value
    LazyColumn(Modifier.testTag("screen_topic"), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item {
            Text(topic.title.text(prefs.value.bengali), style = MaterialTheme.typography.headlineMedium)
            Text(topic.shortDescription.text(prefs.value.bengali))
        }
        // panelItem is shown only when the topic has no linked lessons.
        if (lessons.isEmpty()) item(content = panelItem)
        items(lessons.size, TopicScreenItemKey({ it.id }, lessons), TopicScreenItemContentType({ "lesson" }, lessons)) { TopicScreenLessonCardItem(lessons, open, prefs, learning)(this, it) }
        item {
            // The same vm.saved call is made whether or not the topic is saved, and the label
            // follows savedNow.
            OutlinedButton({ vm.saved(topic.bookmarkKey) }, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("save_topic")) {
                Text(stringResource(if (savedNow) R.string.unsave_topic else R.string.save_topic))
            }
        }
        // savedTopicItem appears only while the topic is saved.
        if (savedNow) item(content = savedTopicItem)
        item { TextButton(allTopics, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("back_all_topics"), content = backAllTopicsButtonText) }
        // trailing is composed as the list's final item.
        item { trailing() }
    }
}
