/*
 * Renders a scrollable reader for one draft lesson in either Bengali or English, chosen by bn. It
 * collects the view model's learning and checklist flows to work out the saved and completed flags
 * and which access-bar buttons appear. It then filters the draft's reading blocks and reorders
 * them around an answers toggle before listing them in a LazyColumn under a top bar. Saveable
 * local flags drive the answers, glossary, read and study-set views, and a size step scales the
 * text by overriding LocalDensity. Navigation actions go to the caller's callbacks, while progress
 * saving and read-out go to the view model.
 */
package org.example.bww.dev.feature

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.example.bww.dev.R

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

    var showAnswers by rememberSaveable { mutableStateOf(false) }
    var showRead by rememberSaveable { mutableStateOf(false) }
    var showStudySet by rememberSaveable { mutableStateOf(false) }
    var showGlossary by rememberSaveable { mutableStateOf(false) }
    // Size step kept between -2 and 2 by the access-bar callbacks below, which become null at
    // either end; rememberSaveable keeps it, like the flags above, across configuration changes.
    var readerSizeStep by rememberSaveable { mutableIntStateOf(0) }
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
                            localeScope = if (bn) "bn" else "en",
                            sourceDocument = "lesson",
                            role = "answer-control",
                            imageId = null,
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
        )
    ) {
        MaterialTheme(colorScheme = colors) {
            Scaffold(
                containerColor = BgoneBackground,
                topBar = {
                    Surface(color = BgoneBackground) {
                        TopAppBarWithUnderline()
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
                        Text(
                            draft.topicId,
                            color = BgoneDarkRed,
                            fontSize = WomenAppTypeScale.Handwritten,
                            fontFamily = FamilyBengali,
                            fontWeight = FontWeight.Bold,
                        )
                        Spacer(Modifier.height(7.dp))
                        // Quiz and lessons buttons split on the numeric question number: below 21
                        // counts toward quiz, 21 and above toward lessons, and numbers that do not
                        // parse count toward neither.
                        DraftLessonAccessBar(
                            compact = false,
                            bengali = bn,
                            showRead = showRead,
                            showVisual = draft.images(bn).size > 1,
                            showChecklist = completedStepKeys.isNotEmpty(),
                            showQuiz = draft.checks.any { check ->
                                check.questionNumber.toIntOrNull()?.let { question ->
                                    question < 21
                                } ?: false
                            },
                            showLessons = draft.checks.any { check ->
                                check.questionNumber.toIntOrNull()?.let { question ->
                                    question >= 21
                                } ?: false
                            },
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
                    // reader-answer-control id used for the inserted placeholder. The size step is
                    // passed on as expanded.
                    items(displayedBlocks, key = { it.id }) { block ->
                        DraftBlockView(
                            block = block,
                            bengali = bn,
                            answers = showAnswers,
                            onToggleAnswers = { showAnswers = !showAnswers },
                            expanded = readerSizeStep
                        )
                    }
                    // Adds a spacer as tall as the bottom safe-drawing inset, on top of the 82dp
                    // bottom content padding, so the last block can scroll clear of the system
                    // bars.
                    item { Spacer(Modifier.windowInsetsBottomHeight(WindowInsets.safeDrawing)) }
                }
            }
        }
    }
}
