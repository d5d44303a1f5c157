/*
 * Renders one draft block of a lazy list as a full-width text button at least 48 dp tall, labelled
 * by DraftLessonLabel. Its click handler comes from DraftLessonClick, which shares the coroutine
 * scope, list state, contents state and visible blocks with the rest of the list.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.DraftLessonItem(
  i: Int,
  items: List<DraftBlock>,
  contents: MutableState<Int?>,
  coroutineScope: CoroutineScope,
  listState: LazyListState,
  visible: List<Pair<Int, DraftBlock>>,
) {
  val block = items.get(i)
  // All inputs are remember keys, so the handler is rebuilt only when one changes, such as a
  // different block at i.
  val onClick = remember(contents, coroutineScope, listState, visible, block) {
    DraftLessonClick(coroutineScope, contents, listState, visible, block)
  }
  TextButton(
    onClick = onClick,
    modifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 48.dp),
  ) {
    DraftLessonLabel(block)
  }
}

/** Closes the contents and scrolls to the block's place among the visible blocks, if it is one. */
internal fun DraftLessonClick(
  coroutineScope: CoroutineScope,
  contents: MutableState<Int?>,
  listState: LazyListState,
  visible: List<Pair<Int, DraftBlock>>,
  block: DraftBlock,
): () -> Unit = {
  contents.value = null
  visible.firstOrNull { it.second.id == block.id }?.let { (index, _) -> coroutineScope.launch { listState.animateScrollToItem(index) } }
}

@Composable
internal fun RowScope.DraftLessonLabel(block: DraftBlock) = Text(block.text)
