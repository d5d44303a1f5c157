/*
 * Draws one row of a lazy list of draft blocks, picked by index. A block whose role is
 * "answer-control" becomes a full-width button that flips the shared answers state. Every other
 * block is drawn by DraftBlockView inside a column tagged with the block id, and exercise
 * responses go to vm.answerLessonExercise.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import org.example.bww.dev.R

internal class DraftLessonItemContent(
    private val items: List<Any?>,
    private val answers: MutableState<Boolean>,
    private val draft: DraftLesson,
    private val bn: Boolean,
    private val checkedKeys: Set<String>,
    private val vm: WellbeingViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
            // Every item is cast to DraftBlock, so an item of any other type throws
            // ClassCastException here.
            val block = items[index] as DraftBlock
            if (block.role == "answer-control") {
                // Both the label and the accessibility state description read answers.value. A tap
                // therefore recomposes the row, and both show the new expanded or collapsed text.
                val answerState = stringResource(if (answers.value) R.string.reader_expanded else R.string.reader_collapsed)
                // The testTag "draft_answers" lets UI tests find this single toggle.
                OutlinedButton(
                    { answers.value = !answers.value },
                    Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("draft_answers")
                        .semantics { stateDescription = answerState },
                    content = {
                        Text(stringResource(if (answers.value) R.string.reader_expanded else R.string.reader_collapsed))
                    },
                )
            }
            else Column(Modifier.fillMaxWidth().testTag("draft_block_${block.id}"), content = {
                DraftBlockView(block, draft, bn, checkedKeys) { ref, response -> vm.answerLessonExercise(ref, response) }
            })
        }
}
