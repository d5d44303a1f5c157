/*
 * Renders one track as a jump button in a lazy list. Tapping launches animateScrollToItem in the
 * caller's scope because it suspends. The scroll target comes from the indexes map rather than
 * from index.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.example.bww.dev.core.model.Track

/** Jump button for one track: tapping it animates the list to that track's index. */
@Composable
internal fun LazyItemScope.TrackItem(
    items: List<Track>,
    index: Int,
    scope: CoroutineScope,
    listState: LazyListState,
    indexes: Map<Track, Int>,
) {
    val track = items[index]
    // getValue throws NoSuchElementException when the track is missing from indexes, and the tag
    // jump_<name> lets tests find each button.
    OutlinedButton(
        onClick = { scope.launch { listState.animateScrollToItem(indexes.getValue(track)) } },
        modifier = Modifier.heightIn(min = 48.dp).testTag("jump_${track.name}"),
    ) { Text(text = stringResource(trackName(track))) }
}
