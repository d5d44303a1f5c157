/*
 * Renders one draft lesson block as Compose UI by choosing a layout from the block's type.
 * Checklist items become rows whose checked state the caller owns, through the set of keys and the
 * change callback. Tables recurse into their cell blocks with that same state. Other blocks are
 * split into image runs and text runs, and each text run becomes a styled, selectable annotated
 * string.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.example.bww.dev.R

@Composable
private fun DraftBlockView(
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
            item = label,
            checked = key in checkedKeys,
            modifier = Modifier.testTag("draft_check_${block.id}"),
            onChecked = { change(key, it) }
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
