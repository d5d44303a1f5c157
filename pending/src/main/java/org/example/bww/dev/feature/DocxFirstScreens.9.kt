package org.example.bww.dev.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.example.bww.dev.R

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
        ) { Text(stringResource(R.string.contents)) }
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
