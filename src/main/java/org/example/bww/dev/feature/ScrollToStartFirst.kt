/*
 * Returns a suspend block that jumps the given list straight to its first item without animation.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

internal fun scrollToStartFirst(listState: LazyListState): suspend CoroutineScope.() -> Unit =
    { listState.scrollToItem(0) }
