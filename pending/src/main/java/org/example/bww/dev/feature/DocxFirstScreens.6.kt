/*
 * Draws the draft lesson reader as a full-screen scrolling list and a table-of-contents dialog
 * over it. DraftLessonSurface owns the dialog and wraps the list in a surface. DraftLessonColumn
 * measures the available width and leaves item building to draftLessonItems. Both share one
 * LazyListState, so the dialog can scroll the reader. The dialog's visibility lives in the
 * caller's tocOpen state, and any code that sets it to true opens the dialog.
 */
package org.example.bww.dev.feature

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Composes the reader and, while tocOpen is true, the contents dialog. Every parameter except
 * scheme is passed on unchanged to DraftLessonColumn, so their meaning is decided further down.
 */
@Composable
private fun DraftLessonSurface(
    scheme: ColorScheme,
    tocOpen: MutableState<Boolean>,
    listState: LazyListState,
    lesson: DraftLesson?,
    instructorMode: Boolean,
    viewModel: WellbeingViewModel,
    courseId: String,
    readerMode: Boolean,
    scrollTargetTick: MutableIntState,
    pendingScrollId: String,
    pendingScrollPurpose: String,
    blocks: List<DraftBlock>,
    highlightSearchHits: MutableState<Boolean>,
    selectedBlockIds: Set<String>,
    selectionActive: Boolean,
    onBack: () -> Unit,
    longPressHighlightedBlockId: MutableState<String?>,
    activity: Activity,
    supportedImeSubtypeTag: String,
    onRequestStudyAudio: () -> Unit,
    onFinish: () -> Unit,
    scope: CoroutineScope,
    studyAudio: MutableState<Any?>,
) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = scheme.background
    ) {
        // BoxWithConstraints is here so the column can read the real maximum width when it
        // computes its side padding.
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize()
        ) {
            // The trailing this is the BoxWithConstraintsScope, passed as boxScope; the column
            // reads only its maxWidth.
            DraftLessonColumn(
                listState,
                scheme,
                lesson,
                instructorMode,
                viewModel,
                courseId,
                readerMode,
                tocOpen,
                scrollTargetTick,
                pendingScrollId,
                pendingScrollPurpose,
                blocks,
                highlightSearchHits,
                selectedBlockIds,
                selectionActive,
                onBack,
                longPressHighlightedBlockId,
                activity,
                supportedImeSubtypeTag,
                onRequestStudyAudio,
                onFinish,
                scope,
                studyAudio,
                this
            )
        }
    }

    // The dialog is composed only while tocOpen holds true. Dismissing it, its confirm button, or
    // any entry sets the flag back to false, which removes it.
    if (tocOpen.value) {
        // The entries are blocks of type "heading" whose text is not blank, in document order. If
        // there are none, the dialog shows an empty list. Each key is the block id with a "toc_"
        // prefix.
        AlertDialog(
            onDismissRequest = {
                tocOpen.value = false
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        tocOpen.value = false
                    }
                ) {
                    Text("ปิด")
                }
            },
            title = {
                Text("สารบัญ")
            },
            text = {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 420.dp)
                        .testTag("reader_contents_list"),
                    content = {
                        items(
                            items = blocks.filter { it.type == "heading" && it.text.isNotBlank() },
                            key = { item -> "toc_${item.id}" }
                        ) { item ->
                            val label = item.text.trim()

                            // Closes the dialog first, then scrolls in the passed-in scope. That
                            // coroutine is not tied to the dialog's composition, which ends as
                            // soon as tocOpen turns false.
                            TextButton(
                                onClick = {
                                    tocOpen.value = false
                                    scope.launch {
                                        // Searches the full blocks list, not the filtered heading
                                        // list, so the index is the heading's position among all
                                        // blocks. It is used directly as the LazyColumn item
                                        // index.
                                        val index = blocks.indexOfFirst { candidate -> candidate.id == item.id }
                                        // indexOfFirst returns -1 when no block has the id, and
                                        // then no scroll happens.
                                        if (index >= 0) listState.animateScrollToItem(index)
                                    }
                                },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                // The label is the heading text with outer whitespace trimmed.
                                Text(label)
                            }
                        }
                    }
                )
            }
        )
    }
}

/**
 * Lays out the lesson list with width-dependent side padding and 18dp gaps between items. Its
 * content comes entirely from draftLessonItems.
 */
@Composable
private fun DraftLessonColumn(
    listState: LazyListState,
    scheme: ColorScheme,
    lesson: DraftLesson?,
    instructorMode: Boolean,
    viewModel: WellbeingViewModel,
    courseId: String,
    readerMode: Boolean,
    tocOpen: MutableState<Boolean>,
    scrollTargetTick: MutableIntState,
    pendingScrollId: String,
    pendingScrollPurpose: String,
    blocks: List<DraftBlock>,
    highlightSearchHits: MutableState<Boolean>,
    selectedBlockIds: Set<String>,
    selectionActive: Boolean,
    onBack: () -> Unit,
    longPressHighlightedBlockId: MutableState<String?>,
    activity: Activity,
    supportedImeSubtypeTag: String,
    onRequestStudyAudio: () -> Unit,
    onFinish: () -> Unit,
    scope: CoroutineScope,
    studyAudio: MutableState<Any?>,
    boxScope: BoxWithConstraintsScope
) {
    // On wide screens the content is centered in a 680dp column.
    val horizontalPadding = if (boxScope.maxWidth > 720.dp) {
        (boxScope.maxWidth - 680.dp) / 2
    } else {
        // Both branches give the same result at the threshold: at 720dp, (720 - 680) / 2 is 20dp.
        // At 1000dp the padding is 160dp on each side, which leaves 680dp for content.
        20.dp
    }

    // The test tag "screen_docxfirst" marks the list, and listState is the same state the contents
    // dialog scrolls.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("screen_docxfirst"),
        state = listState,
        contentPadding = PaddingValues(horizontal = horizontalPadding, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        // The trailing this is the LazyListScope, so draftLessonItems adds its items directly to
        // this list. listState is passed too, so items can drive scrolling.
        draftLessonItems(
            blocks,
            lesson,
            instructorMode,
            scheme,
            viewModel,
            courseId,
            tocOpen,
            readerMode,
            scrollTargetTick,
            pendingScrollId,
            pendingScrollPurpose,
            highlightSearchHits,
            selectedBlockIds,
            selectionActive,
            onBack,
            longPressHighlightedBlockId,
            activity,
            supportedImeSubtypeTag,
            onRequestStudyAudio,
            onFinish,
            scope,
            listState,
            studyAudio,
            this
        )
    }
}
