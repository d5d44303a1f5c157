/*
 * Draws the block at an index with DraftBlockView. It passes no answer control and no exercise
 * callback.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class DraftLessonBlockContent(
    private val items: List<Any?>,
    private val draft: DraftLesson,
    private val bn: Boolean,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
            // An item that is not a DraftBlock makes this cast throw.
            DraftBlockView(items[index] as DraftBlock, draft, bn)
        }
}
