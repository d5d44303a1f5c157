/*
 * Produces a coroutine block that snaps the given list state back to index 0 at once, with no
 * scroll animation.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

internal fun scrollToStartSecond(listState: LazyListState): suspend CoroutineScope.() -> Unit =
    { listState.scrollToItem(0) }
