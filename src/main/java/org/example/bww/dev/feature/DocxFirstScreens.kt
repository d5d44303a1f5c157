/*
 * Defines reusable composable lambdas that each show one string resource as a Text. They can be
 * passed to slots whose content has a RowScope receiver. Because they are top-level vals, each
 * lambda is created once and the same instance is reused on every call.
 */
package org.example.bww.dev.feature

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.ui.semantics.selected
import org.example.bww.dev.core.design.Panel
import org.example.bww.dev.core.data.LearningRecord
import androidx.compose.material3.HorizontalDivider

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.example.bww.dev.R
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.concurrent.CancellationException
import org.example.bww.dev.core.design.MatriShebaButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.State
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import android.app.Activity
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.LibraryBooks
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.core.net.toUri
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale

/**
 * stringResource is read during composition, so the label follows the current configuration, such
 * as the locale.
 */
internal val openLessonLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.open_lesson))
}

internal val dirRetryLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.dir_retry))
}

internal val readerContentsLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.reader_contents))
}

internal val readerSmallerLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.reader_smaller))
}

internal val readerLargerLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.reader_larger))
}

internal val draftServicesLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.draft_services))
}

internal val sourcesLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.sources))
}

internal val draftAllTopicsLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.draft_all_topics))
}

internal val draftSavedItemsLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.draft_saved_items))
}

/**
 * Like the others, only the resource id differs; to add a label, copy this pattern with a new
 * string id.
 */
internal val readerTopLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.reader_top))
}

internal val draftQaLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.draft_qa))
}

internal val readerCloseLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.reader_close))
}

/**
 * Shows the same string as readerContentsLambda but has no RowScope receiver, so it can be called
 * outside a row.
 */
internal val readerContentsPreviewLambda: @Composable () -> Unit = {
    Text(stringResource(R.string.reader_contents))
}

/*
 * Decides, from a draft index read from the app assets, which topics use the new lesson screen.
 * Every call to rememberDraftIndex starts its own background read, keyed on the asset manager, and
 * yields a DraftIndex recomposed when the read ends. The preview shows a notice and open button
 * only for listed topics, while the route waits for loading, then picks the lesson screen or the
 * legacy topic screen.
 */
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
        Text(stringResource(R.string.open_lesson))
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

/*
 * Loads a draft lesson for a topic off the main thread, then shows a loading message, a retry
 * screen or the lesson content. A LaunchedEffect keyed on the assets, the topic and a reload
 * counter resets the state, runs loadDraftLesson on the IO dispatcher and records the result. The
 * when block checks loading before failed, so content appears only once loading has finished
 * without failing.
 */
// Loads a draft lesson and shows its loading, failure and content states.
@Composable
fun DocxFirstLessonScreen(
    vm: WellbeingViewModel,
    topicId: String?,
    allTopics: () -> Unit = {},
    savedItems: () -> Unit = {},
    services: () -> Unit
) {
    val prefs by vm.prefs.collectAsStateWithLifecycle()
    val stateHolder = rememberSaveableStateHolder()
    val context = LocalContext.current
    val assets = context.assets

    // All four state values are remembered per topicId, so switching topics starts again from
    // loading with the counter at 0.
    var reloadToken by remember(topicId) { mutableIntStateOf(0) }
    var lesson by remember(topicId) { mutableStateOf<DraftLesson?>(null) }
    var loading by remember(topicId) { mutableStateOf(true) }
    var failed by remember(topicId) { mutableStateOf(false) }

    // Clearing lesson before each load keeps a lesson that is out of date from showing while the
    // next one loads.
    LaunchedEffect(assets, topicId, reloadToken) {
        loading = true
        failed = false
        lesson = null
        try {
            val loaded = withContext(Dispatchers.IO) {
                loadDraftLesson(topicId, assets)
            }
            lesson = loaded
            // A null result from loadDraftLesson counts as a failure, the same as a thrown
            // exception.
            failed = lesson == null
        } catch (cancelled: CancellationException) {
            // Rethrowing cancellation lets a restarted or disposed effect stop instead of showing
            // the failure screen.
            throw cancelled
        } catch (e: Exception) {
            failed = true
        } finally {
            // The finally block clears loading on every exit path.
            loading = false
        }
    }

    when {
        loading -> Text(
            text = stringResource(R.string.draft_loading),
            modifier = Modifier.padding(20.dp)
        )

        failed -> Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(stringResource(R.string.draft_load_failed))
            // Incrementing the token, for example from 0 to 1, changes an effect key, so the load
            // runs again.
            MatriShebaButton(onClick = { reloadToken += 1 }) {
                Text(stringResource(R.string.dir_retry))
            }
        }

        else -> lesson?.let { loadedLesson ->
            val language = if (prefs.bengali) "bn" else "en"
            // The key pairs topic and language, for example "t1:bn", so saved UI state inside the
            // content is kept apart for each topic and language.
            stateHolder.SaveableStateProvider(
                key = "${loadedLesson.topicId}:$language"
            ) {
                DraftLessonBody(
                    vm = vm,
                    draft = loadedLesson,
                    bn = prefs.bengali,
                    allTopics = allTopics,
                    savedItems = savedItems,
                    services = services,
                )
            }
        }
    }
}

/*
 * Renders a scrollable reader for one draft lesson in either Bengali or English, chosen by bn. It
 * collects the view model's learning and checklist flows to work out the saved and completed flags
 * and which access-bar buttons appear. It then filters the draft's reading blocks and reorders
 * them around an answers toggle before listing them in a LazyColumn under a top bar. Saveable
 * local flags drive the answers, glossary, read and study-set views, and a size step scales the
 * text by overriding LocalDensity. Navigation actions go to the caller's callbacks, while progress
 * saving and read-out go to the view model.
 */
@Composable
fun DraftLessonBody(
    vm: WellbeingViewModel,
    draft: DraftLesson,
    bn: Boolean,
    allTopics: () -> Unit = {},
    savedItems: () -> Unit = {},
    services: () -> Unit,
) {
    val learning by vm.learning.collectAsStateWithLifecycle()
    val checklist by vm.checklist.collectAsStateWithLifecycle()
    vm.prefs.collectAsStateWithLifecycle()
    // Holds the keys of checked checklist items; it is only used below to show the checklist
    // button when at least one step is done.
    val completedStepKeys = checklist.filter { it.checked }.map { it.key }.toSet()
    val context = LocalActivity.current
    val toast = stringResource(R.string.external_missing)

    val showAnswersState = rememberSaveable { mutableStateOf(false) }
    var showAnswers by showAnswersState
    var showRead by rememberSaveable { mutableStateOf(false) }
    var showStudySet by rememberSaveable { mutableStateOf(false) }
    var showGlossary by rememberSaveable { mutableStateOf(false) }
    // Size step kept between -2 and 2 by the access-bar callbacks below, which become null at
    // either end; rememberSaveable keeps it, like the flags above, across configuration changes.
    val readerSize = rememberSaveable { mutableIntStateOf(0) }
    var readerSizeStep by readerSize
    val contentsOpen = rememberSaveable { mutableStateOf(false) }
    val expandedBlockIds = rememberSaveable { mutableStateOf(emptySet<String>()) }
    val showReferences = rememberSaveable { mutableStateOf(false) }
    val showReviewSection = rememberSaveable { mutableStateOf(false) }
    val readerScroll = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Hides front-matter headings, and blank blocks that are neither tables nor carry an image.
    val visibleBlocks = remember(draft, bn) {
        draft.reading(bn).filterNot {
            val text = it.text.trim()
            (it.role == "frontMatter" && (
                text == draft.titleBn ||
                    text == draft.titleEn ||
                    text.uppercase().startsWith("ENGLISH COMPANION") ||
                    text.uppercase().startsWith("FULL ENGLISH COMPANION") ||
                    text.startsWith("বাংলাদেশ নারীকল্যাণ") ||
                    text.uppercase().startsWith("BANGLADESH WOMEN") ||
                    text.startsWith("EDITORIAL") ||
                    text.startsWith("শিক্ষাপাঠ") ||
                    text.startsWith("\u099c\u09c0\u09ac\u09a8\u09aa\u09b0\u09cd\u09af\u09be\u09af\u09bc") ||
                    Regex("""^T[0-9]{3}\s*[|•].*""").matches(text)
            )) || (text.isBlank() && it.type != "table" && it.inlines.none { inline -> inline.imageId != null })
        }
    }
    // Rebuilds whenever showAnswers flips. A single answer-control placeholder goes in just before
    // the first block whose role is answers, whether answers are shown or not, so the toggle is
    // always reachable. Answer blocks themselves are added only while showAnswers is true. For
    // example, [p1, a1, a2] gives [p1, control] when hidden and [p1, control, a1, a2] when shown.
    // A lesson with no answers blocks gets no control.
    val displayedBlocks = remember(visibleBlocks, showAnswers) {
        buildList {
            var inserted = false
            visibleBlocks.forEach { block ->
                if (!inserted && block.role == "answers") {
                    add(
                        DraftBlock(
                            id = "reader-answer-control",
                            type = "paragraph",
                            locale = if (bn) "bn" else "en",
                            group = "lesson",
                            role = "answer-control",
                            beat = null,
                            text = "",
                            inlines = emptyList(),
                            rows = emptyList(),
                        )
                    )
                    inserted = true
                }
                if (showAnswers || block.role != "answers") add(block)
            }
        }
    }
    // Progress entries are matched by this prefixed id; saved and completed are each true if any
    // matching entry has the flag.
    val lessonKey = "topic:${draft.topicId}"
    val saved = learning.any { it.lessonId == lessonKey && it.saved }
    val completed = learning.any { it.lessonId == lessonKey && it.completed }
    val colors = MaterialTheme.colorScheme
    val currentDensity = LocalDensity.current
    val decreaseReader = stringResource(R.string.reader_size_smaller)
    val increaseReader = stringResource(R.string.reader_size_larger)
    // Each step changes the scale by 15 percent, so steps -2 to 2 give 0.7, 0.85, 1.0, 1.15 and
    // 1.3.
    val readerScale = 1f + readerSizeStep * 0.15f
    // Only fontScale is multiplied, so sp-sized text grows or shrinks while dp padding and spacing
    // stay fixed; with a system fontScale of 1.0 and step 1, text uses 1.15.
    CompositionLocalProvider(
        LocalDensity provides Density(
            density = currentDensity.density,
            fontScale = currentDensity.fontScale * readerScale,
        ),
        LocalDraftReader provides DraftReaderState(showAnswersState, completedStepKeys, vm),
    ) {
        MaterialTheme(colorScheme = colors) {
            Scaffold(
                containerColor = colors.background,
                topBar = {
                    Surface(color = colors.background) {
                        HorizontalDivider()
                    }
                },
                bottomBar = {},
            ) { padding ->
                LazyColumn(
                    state = readerScroll,
                    modifier = Modifier.padding(padding).statusBarsPadding().fillMaxSize(),
                    contentPadding = PaddingValues(18.dp, 4.dp, 18.dp, 82.dp),
                    verticalArrangement = Arrangement.spacedBy(7.dp),
                ) {
                    item {
                        // The title itself is the reader header below. This draft format numbers
                        // no questions, so the quiz and lessons buttons stay hidden.
                        DraftLessonAccessBar(
                            compact = false,
                            bengali = bn,
                            showRead = vm.draft.playback == PlaybackState.Playing,
                            showVisual = draft.images.size > 1,
                            showChecklist = completedStepKeys.isNotEmpty(),
                            showQuiz = false,
                            showLessons = false,
                            saved = saved,
                            completed = completed,
                            onQuiz = allTopics,
                            onLessons = savedItems,
                            onShowRead = { showRead = true },
                            onShowVisual = { showStudySet = true },
                            onShowChecklist = { showStudySet = true },
                            onHome = services,
                            onSaveProgress = { saveLearningProgress(vm, lessonKey, it) },
                            onReadOut = if (vm.draft.playback == PlaybackState.Playing) {
                                vm::stopPlayback
                            } else {
                                { vm.startReadOut(draft, bn) }
                            },
                            onToggleGlossary = { showGlossary = !showGlossary },
                            onDecreaseSize = if (readerSizeStep > -2) {
                                { readerSizeStep-- }
                            } else null,
                            onIncreaseSize = if (readerSizeStep < 2) {
                                { readerSizeStep++ }
                            } else null,
                            decreaseSizeLabel = decreaseReader,
                            increaseSizeLabel = increaseReader,
                            glossaryActive = showGlossary,
                        )
                    }
                    // The glossary card is added only while toggled on and when the draft has
                    // glossary entries, so an empty glossary shows nothing even when active.
                    if (showGlossary && draft.glossary.isNotEmpty()) {
                        item {
                            GlossaryCard(
                                glossary = draft.glossary,
                            )
                        }
                    }
                    // Block ids serve as LazyColumn keys and must be unique, including against the
                    // reader-answer-control id used for the inserted placeholder. The blocks sit
                    // among the reader's other rows; ReaderBlock draws them with the answers toggle
                    // and the ticked exercise keys given here.
                    DraftLessonBodyItems(
                        displayedBlocks, draft, !bn, colors, vm, draft.topicId, contentsOpen, true, readerSize,
                        decreaseReader, increaseReader, expandedBlockIds, emptySet(), completed, services,
                        showReferences, context ?: return@LazyColumn, toast, allTopics, savedItems, scope,
                        readerScroll, showReviewSection,
                    )
                    // Adds a spacer as tall as the bottom safe-drawing inset, on top of the 82dp
                    // bottom content padding, so the last block can scroll clear of the system
                    // bars.
                    item { Spacer(Modifier.windowInsetsBottomHeight(WindowInsets.safeDrawing)) }
                }
            }
        }
    }
    // The contents list: each heading scrolls the reader to its row. The blocks come after the
    // access bar, the glossary card when shown, and the reader's header, actions, settings and
    // notice rows.
    if (contentsOpen.value) {
        val offset = 5 + if (showGlossary && draft.glossary.isNotEmpty()) 1 else 0
        val visible = displayedBlocks.mapIndexed { i, block -> offset + i to block }.filter { it.second.type == "heading" && it.second.text.isNotBlank() }
        // DraftLessonClick empties this state when an entry is chosen, which closes the list.
        val contents = remember { mutableStateOf<Int?>(0) }
        LaunchedEffect(contents.value) { if (contents.value == null) contentsOpen.value = false }
        AlertDialog(
            onDismissRequest = { contentsOpen.value = false },
            confirmButton = { TextButton(onClick = { contentsOpen.value = false }, content = readerCloseLambda) },
            title = { Text(stringResource(R.string.reader_contents)) },
            text = {
                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 420.dp).testTag("reader_contents_list")) {
                    items(visible.size) { DraftLessonItem(it, visible.map { pair -> pair.second }, contents, scope, readerScroll, visible) }
                }
            },
        )
    }
    // The study set that Picture learning and Checklist open: the draft's pictures and the
    // checklist steps ticked in this lesson.
    if (showStudySet) {
        AlertDialog(
            onDismissRequest = { showStudySet = false },
            confirmButton = { TextButton(onClick = { showStudySet = false }, content = readerCloseLambda) },
            text = {
                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 420.dp).testTag("draft_study_set"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(draft.images.values.toList()) { DraftImageView(it, bn) }
                    items(draft.reading(bn).filter { it.type == "checklistItem" && "docxfirst:${draft.topicId}:${it.id}" in completedStepKeys }) {
                        Text(it.text.removePrefix("☐").removePrefix("□").trim())
                    }
                }
            },
        )
    }
}

/*
 * Builds the rows of a lesson reader as keyed items in a lazy list, in a fixed top-to-bottom
 * order. Every piece of state it reads or changes is owned and passed in by the caller: the text
 * size step, the expanded block ids and the two show/hide flags for sources and review details.
 * Taps either change that state directly or hand control back through the model, the navigation
 * callbacks or the passed scroll state. Sources and review details are added as list items only
 * while their flags are true, so they appear when the caller's state changes.
 */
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
            OutlinedButton(onClick = { DraftLessonBodyItemLanguage(model, !isEnglish) }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("reader_language")) {
                Text(if (isEnglish) "English" else "বাংলা")
            }
            Row(Modifier, Arrangement.spacedBy(8.dp), Alignment.Top) {
                // The step always stays within 0..2. The coercion and the enabled check both
                // enforce this. For example, at step 1 a tap gives 0, and the button then turns
                // off.
                OutlinedButton(onClick = { textScaleStep.intValue = (textScaleStep.intValue - 1).coerceAtLeast(0) }, modifier = Modifier.weight(1f).heightIn(min = 48.dp).testTag("reader_smaller").semantics{contentDescription=smallerDescription}, enabled = textScaleStep.intValue > 0) { Icon(Icons.Filled.Remove, null); Text(stringResource(R.string.reader_smaller)) }
                // Same rule at the upper end: from step 1 a tap gives 2, and 2 disables this
                // button.
                OutlinedButton(onClick = { textScaleStep.intValue = (textScaleStep.intValue + 1).coerceAtMost(2) }, modifier = Modifier.weight(1f).heightIn(min = 48.dp).testTag("reader_larger").semantics{contentDescription=largerDescription}, enabled = textScaleStep.intValue < 2) { Icon(Icons.Filled.Add, null); Text(stringResource(R.string.reader_larger)) }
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
    // The label depends only on isCompleted. The tap passes the topic's "topic:" progress key, the
    // key the reader reads completion from.
    item("progress") { MatriShebaButton({ model.completed("topic:$topicId") }, Modifier.fillMaxWidth().testTag("complete_draft_topic")) { Text(stringResource(if(isCompleted) R.string.mark_incomplete else R.string.mark_complete)) } }
    item("services") { MatriShebaButton(onServices, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("draft_services")) { Icon(Icons.Filled.LocationOn, null); Text(stringResource(R.string.draft_services)) } }
    item("references_toggle") {
        // Flipping this flag adds or removes the source items below on the next composition.
        TextButton(onClick = { showReferences.value = !showReferences.value }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("reader_sources")) {
            Icon(Icons.Filled.LibraryBooks, null)
            Text(stringResource(R.string.sources))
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
            TextButton({ runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, s.url.toUri())) }.onFailure { Toast.makeText(activity, openLinkError, Toast.LENGTH_SHORT).show() } }, Modifier.fillMaxWidth().testTag("source_link_${s.url}")) { Icon(Icons.Filled.Language, null); Text(s.title) }
        }
    }
    item("navigation") { Column(verticalArrangement=Arrangement.Top){
        OutlinedButton(onAllTopics,Modifier.fillMaxWidth().heightIn(min=48.dp).testTag("draft_all_topics")) { Text(stringResource(R.string.draft_all_topics)) }
        TextButton(onSavedItems,Modifier.fillMaxWidth().heightIn(min=48.dp).testTag("draft_saved_items")) { Icon(Icons.Filled.Bookmark,null); Text(stringResource(R.string.draft_saved_items)) }
        // animateScrollToItem is a suspend function, so it runs in the passed scope. Index 0 is
        // the reader header.
        TextButton({scope.launch{listState.animateScrollToItem(0)}},Modifier.fillMaxWidth().heightIn(min=48.dp).testTag("reader_top")) { Icon(Icons.Filled.ArrowUpward,null); Text(stringResource(R.string.reader_top)) }
    } }
    if (showReviewSection.value) {
    // Lists the source version, file name, hash, each review flag on its own line, and then the
    // quality report.
    item("qa") { Column(verticalArrangement=Arrangement.spacedBy(8.dp)) { Text(lesson.sourceVersion); Text(lesson.sourceFilename); Text("SHA-256: ${lesson.sourceHash}"); lesson.reviewFlags.forEach { Text(it) }; Text(lesson.qualityReport) } }
    }
}

/*
 * Draws one lazy-list item for a draft lesson as a vertical stack spaced 12dp apart. The stack
 * holds a label row with an icon and the learn caption, then the lesson title as a bold heading,
 * then a short offline note. Colours come from the ColorScheme the caller passes in.
 */
/**
 * The LazyItemScope receiver means this can only be called from inside a lazy list item, and
 * the title is the Bengali one unless isEnglish.
 */
@Composable
private fun LazyItemScope.readerHeader(
    lesson: DraftLesson,
    isEnglish: Boolean,
    scheme: ColorScheme,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null contentDescription makes screen readers skip the icon, so the learn text
            // beside it carries the meaning.
            Icon(
                painter = painterResource(R.drawable.ms_learn),
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = scheme.primary,
            )
            Text(
                stringResource(R.string.learn),
                style = MaterialTheme.typography.labelLarge,
                color = scheme.secondary,
            )
        }
        // Marking the title as a heading lets accessibility services jump to it.
        Text(
            lesson.title(!isEnglish),
            color = scheme.onSurface,
            style = MaterialTheme.typography.headlineMedium.copy(
                fontWeight = FontWeight.Bold,
                platformStyle = PlatformTextStyle(includeFontPadding = true),
            ),
            modifier = Modifier.semantics { heading() },
        )
        // No colour is given here, so this text takes the surrounding content colour instead of a
        // scheme colour.
        Text(stringResource(R.string.reader_offline), style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Shows a save button and a contents button stacked 6dp apart; the save button sends s to
 * model.saved, and its label follows isSaved as passed in by the caller.
 */
@Composable
private fun LazyItemScope.DraftLessonBodyItemSave(state: MutableState<Boolean>, model: WellbeingViewModel, s: String, isSaved: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        OutlinedButton(
            onClick = { model.saved(s) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("save_draft_topic"),
        ) {
            Icon(painterResource(R.drawable.ms_bookmark), contentDescription = null, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(8.dp))
            // The label changes only when the caller recomposes this item with a new isSaved
            // value, since the click itself changes nothing here.
            Text(stringResource(if (isSaved) R.string.unsave_topic else R.string.save_topic))
        }
        // This sets the shared state to true rather than toggling it, so repeated taps keep it
        // true and something else must set it back to false.
        TextButton(
            onClick = { state.value = true },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("reader_contents"),
        ) { Text(stringResource(R.string.reader_contents)) }
    }
}

/**
 * Sends the opposite of current to model.language, so a current value of true calls
 * language(false).
 */
private fun DraftLessonBodyItemLanguage(model: WellbeingViewModel, current: Boolean) {
    model.language(!current)
}

// Scrolls the lesson list back to its start.
private fun DraftLessonBodyItemScroll(scope: CoroutineScope, listState: LazyListState) {
    // animateScrollToItem suspends, so it runs in a coroutine launched on scope and this function
    // returns before the scroll finishes.
    scope.launch { listState.animateScrollToItem(0) }
}

@Composable
private fun LazyItemScope.DraftLessonBodyItemQa(state: MutableState<Boolean>) {
    // Unlike the contents button, this flips the state, so each tap opens or closes whatever reads
    // it.
    TextButton(
        onClick = { state.value = !state.value },
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("draft_qa"),
    ) { Text("QA Checklist") }
}

/*
 * Renders one draft lesson block as Compose UI by choosing a layout from the block's type.
 * Checklist items become rows whose checked state the caller owns, through the set of keys and the
 * change callback. Tables recurse into their cell blocks with that same state. Other blocks are
 * split into image runs and text runs, and each text run becomes a styled, selectable annotated
 * string.
 */
@Composable
internal fun DraftBlockView(
    block: DraftBlock,
    lesson: DraftLesson,
    bn: Boolean,
    checkedKeys: Set<String> = emptySet(),
    change: (String, Boolean) -> Unit = { _, _ -> }
) {
    if (block.type == "checklistItem") {
        // The key joins the lesson's topicId and the block id, so blocks with the same id in
        // different topics keep separate checked states, e.g. "docxfirst:7:b3".
        val key = "docxfirst:${lesson.topicId}:${block.id}"
        // Strips one leading ☐, then one □, then surrounding whitespace, so "☐ Boil water" becomes
        // "Boil water".
        val label = block.text.removePrefix("☐").removePrefix("□").trim()
        ChecklistRow(
            label = label,
            checked = key in checkedKeys,
            modifier = Modifier.testTag("draft_check_${block.id}"),
            change = { change(key, it) }
        )
        // Returning here keeps a checklist item from also being drawn as a text block below.
        return
    }
    if (block.type == "table") {
        Column(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The grid is flattened into one vertical column, row by row and cell by cell. Passing
            // checkedKeys and change down lets checklist items inside tables share the caller's
            // state.
            block.rows.forEach { row ->
                row.forEach { cell ->
                    cell.forEach { DraftBlockView(it, lesson, bn, checkedKeys, change) }
                }
            }
        }
        return
    }
    // Captions get a 24sp line height and every other type gets 32sp, applied on top of the type's
    // base typography.
    val baseStyle = when (block.type) {
        "heading" -> MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.SemiBold)
        "imageCaption" -> MaterialTheme.typography.bodySmall
        else -> MaterialTheme.typography.bodyLarge
    }.copy(
        lineHeight = if (block.type == "imageCaption") 24.sp else 32.sp,
        platformStyle = PlatformTextStyle(includeFontPadding = true)
    )
    // Each image inline gets its own run; consecutive text inlines are grouped into one run.
    val imageRuns = mutableListOf<List<DraftInline>>()
    val textRun = mutableListOf<DraftInline>()
    // toList copies the pending text before clear() empties it, so the list already stored in
    // imageRuns is not wiped.
    fun flush() {
        if (textRun.isNotEmpty()) imageRuns += textRun.toList()
        textRun.clear()
    }
    block.inlines.forEach { run ->
        if (run.imageId != null) {
            flush()
            imageRuns += listOf(run)
        } else {
            textRun += run
        }
    }
    // This final flush keeps text that comes after the last image, or a block with no images at
    // all.
    flush()
    // A block with no inlines but non-blank text still shows that text as one unstyled run.
    if (imageRuns.isEmpty() && block.text.isNotBlank()) imageRuns += listOf(DraftInline(block.text))
    Column(
        modifier = Modifier.padding(top = if (block.type == "heading") 12.dp else 0.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        imageRuns.forEach { run ->
            val image = run.firstOrNull()?.imageId
            if (image != null) {
                val media = lesson.images[image]
                // An image id with no entry in lesson.images shows a failure message instead of
                // the picture.
                if (media == null) {
                    Text(stringResource(R.string.draft_image_failed))
                } else DraftImageView(media, bn)
            } else {
                val annotated = buildAnnotatedString {
                    // The bullet is added to every text run, so a list item split by an image
                    // shows a bullet before each text part.
                    if (block.type == "listItem") append("• ")
                    run.forEach { inline ->
                        val style = SpanStyle(
                            fontWeight = if (inline.bold) FontWeight.Bold else null,
                            fontStyle = if (inline.italic) FontStyle.Italic else null,
                            textDecoration = if (inline.underline) TextDecoration.Underline else null,
                            baselineShift = when (inline.verticalAlign) {
                                "superscript" -> BaselineShift.Superscript
                                "subscript" -> BaselineShift.Subscript
                                else -> null
                            }
                        )
                        // A null inline text adds nothing but still consumes the style span.
                        withStyle(style) { append(inline.text.orEmpty()) }
                    }
                }
                // For list items the "• " prefix is never blank, so their runs are always drawn,
                // even when the inline text is empty.
                if (annotated.isNotBlank()) {
                    SelectionContainer {
                        Text(
                            annotated,
                            modifier = if (block.type == "heading") {
                                // Marking headings in semantics lets accessibility services move
                                // between headings.
                                Modifier.semantics { heading() }
                            } else {
                                Modifier
                            },
                            color = if (block.type == "heading") {
                                MaterialTheme.colorScheme.secondary
                            } else {
                                MaterialTheme.colorScheme.onSurface
                            },
                            style = baseStyle
                        )
                    }
                }
            }
        }
    }
}

/*
 * Renders a draft image in Compose and provides a helper that groups inline items into lines. The
 * image view converts a fixed 600 dp width to clamped pixels and loads the bitmap on the IO
 * dispatcher through loadDraftBitmap. It keeps a failure flag beside the produced bitmap, and both
 * decide whether the image or a placeholder text is shown.
 */
// Moves the collected inlines into the target as one line and empties the buffer.
private fun flush(buffer: MutableList<DraftInline>, target: MutableList<List<DraftInline>>) {
    if (buffer.isNotEmpty()) {
        // toList makes a copy first, so the clear below does not empty the line just added.
        target += buffer.toList()
        buffer.clear()
    }
}

// Loads the image off the main thread; shows a placeholder until it is ready or has failed.
@Composable
private fun DraftImageView(image: DraftImage, bn: Boolean) {
    val context = LocalContext.current
    val assetManager = context.assets
    val density = LocalDensity.current
    // For example, density 3 gives 1800 px, clamped to 1280; density 0.5 gives 300, raised to 320.
    val maxPx = with(density) { 600.dp.roundToPx() }.coerceIn(320, 1280)
    val failed = remember(image.id) { mutableStateOf(false) }
    // A change to any key restarts the load, and the state stays null until it finishes.
    val bitmap by produceState<ImageBitmap?>(
        initialValue = null,
        key1 = assetManager,
        key2 = image.id,
        key3 = maxPx,
    ) {
        // Resetting on each restart keeps a failure from an earlier key from showing.
        failed.value = false
        value = withContext(Dispatchers.IO) {
            loadDraftBitmap(image, maxPx, assetManager)
        }
        // A null result from the loader counts as failure and switches the placeholder text.
        failed.value = value == null
    }
    val ratio = image.width.toFloat() / image.height.toFloat()
    // The delegated property cannot be smart-cast, so a local copy is checked instead.
    val bmp = bitmap
    if (bmp != null) {
        Image(
            bitmap = bmp,
            contentDescription = image.alt(bn),
            modifier =
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(ratio)
                    .testTag("draft_image_${image.id}"),
            contentScale = ContentScale.Fit,
        )
    } else {
        // The placeholder takes the same aspect ratio as the image, so layout does not jump when
        // the bitmap arrives.
        Box(modifier = Modifier.fillMaxWidth().aspectRatio(ratio)) {
            Text(
                text =
                    stringResource(
                        if (failed.value) R.string.draft_image_failed else R.string.draft_loading,
                    ),
                modifier = Modifier.padding(12.dp),
            )
        }
    }
}

/*
 * Pieces of the draft reader that DraftLessonBody and its item builder call: the access bar, the
 * glossary card, the per-block view with the reader's answer and exercise state, the save and
 * contents actions, and the saved-progress write.
 */
/** The reader's answers toggle, ticked exercise keys and view model, for ReaderBlock. */
internal class DraftReaderState(val answers: MutableState<Boolean>, val checkedKeys: Set<String>, val vm: WellbeingViewModel)

internal val LocalDraftReader = staticCompositionLocalOf<DraftReaderState?> { null }

/** One block with the answers toggle and exercise ticks of the reader around it, if any. */
@Composable
private fun LazyItemScope.ReaderBlock(block: DraftBlock, lesson: DraftLesson, isEnglish: Boolean, expanded: Boolean, selected: Boolean, onToggle: () -> Unit) {
    val reader = LocalDraftReader.current
    if (reader == null) DraftLessonBlockContent(listOf(block), lesson, !isEnglish)(this, 0)
    else DraftLessonItemContent(listOf(block), reader.answers, lesson, !isEnglish, reader.checkedKeys, reader.vm)(this, 0)
}

/** The save and contents actions; the saved state is read under the topic's progress key. */
@Composable
private fun LazyItemScope.readerActions(model: WellbeingViewModel, topicId: String, readerState: MutableState<Boolean>, audioReady: Boolean) {
    val learning by model.learning.collectAsStateWithLifecycle()
    val key = "topic:$topicId"
    DraftLessonBodyItemSave(readerState, model, key, learning.any { it.lessonId == key && it.saved })
}

/** Stores whether the topic is saved, under its "topic:" progress key. */
internal fun saveLearningProgress(vm: WellbeingViewModel, key: String, value: Boolean) = vm.act {
    val dao = vm.graph.database.dao()
    dao.putLearning((dao.learning(key) ?: LearningRecord(key)).copy(saved = value))
}

/** The glossary entries of the reader's language. */
@Composable
private fun GlossaryCard(glossary: List<DraftBlock>) {
    val language = LocalConfiguration.current.locales[0].language
    Panel(Modifier.testTag("draft_glossary"), true) {
        Text(stringResource(R.string.glossary), style = MaterialTheme.typography.titleMedium)
        glossary.filter { it.locale == language || it.locale.isBlank() }.forEach { Text(it.text) }
    }
}

/**
 * The reader's controls: read-out, glossary, saved state and text size, plus the buttons that
 * appear only when the draft has what they open.
 */
@Composable
private fun DraftLessonAccessBar(
    compact: Boolean,
    bengali: Boolean,
    showRead: Boolean,
    showVisual: Boolean,
    showChecklist: Boolean,
    showQuiz: Boolean,
    showLessons: Boolean,
    saved: Boolean,
    completed: Boolean,
    onQuiz: () -> Unit,
    onLessons: () -> Unit,
    onShowRead: () -> Unit,
    onShowVisual: () -> Unit,
    onShowChecklist: () -> Unit,
    onHome: () -> Unit,
    onSaveProgress: (Boolean) -> Unit,
    onReadOut: () -> Unit,
    onToggleGlossary: () -> Unit,
    onDecreaseSize: (() -> Unit)?,
    onIncreaseSize: (() -> Unit)?,
    decreaseSizeLabel: String,
    increaseSizeLabel: String,
    glossaryActive: Boolean,
) {
    val modifier = Modifier.heightIn(min = 48.dp)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onReadOut, modifier.testTag("draft_read_out")) { Text(stringResource(if (showRead) R.string.pause else R.string.play)) }
        OutlinedButton(onToggleGlossary, modifier.testTag("draft_glossary_toggle").semantics { this.selected = glossaryActive }) { Text(stringResource(R.string.glossary)) }
        OutlinedButton({ onSaveProgress(!saved) }, modifier.testTag("draft_save_progress")) { Text(stringResource(if (saved) R.string.unsave_topic else R.string.save_topic)) }
        OutlinedButton({ onDecreaseSize?.invoke() }, modifier.testTag("draft_smaller").semantics { contentDescription = decreaseSizeLabel }, enabled = onDecreaseSize != null) { Icon(Icons.Filled.Remove, null) }
        OutlinedButton({ onIncreaseSize?.invoke() }, modifier.testTag("draft_larger").semantics { contentDescription = increaseSizeLabel }, enabled = onIncreaseSize != null) { Icon(Icons.Filled.Add, null) }
        if (showQuiz) TextButton(onQuiz, modifier) { Text(stringResource(R.string.draft_qa)) }
        if (showLessons) TextButton(onLessons, modifier, content = draftSavedItemsLambda)
        if (showVisual) TextButton(onShowVisual, modifier) { Text(stringResource(R.string.a07_picture_learning)) }
        if (showChecklist) TextButton(onShowChecklist, modifier) { Text(stringResource(R.string.checklist)) }
        if (!compact) TextButton(onHome, modifier, content = draftServicesLambda)
    }
    if (completed) Text(stringResource(R.string.completed), style = MaterialTheme.typography.labelLarge)
}
