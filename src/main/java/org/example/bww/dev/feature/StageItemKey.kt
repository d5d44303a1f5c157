/*
 * Maps a list index to a key computed from the stage at that index.
 */
package org.example.bww.dev.feature

import org.example.bww.dev.core.model.Stage

private class StageItemKey(
    private val key: (Stage) -> Any,
    private val items: List<Stage>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
