/*
 * Turns a per-stage key function into an index-based one by looking up the stage in items.
 */
package org.example.bww.dev.feature

import org.example.bww.dev.core.model.Stage

internal class QuickProfileItemKey(private val key: (Stage) -> Any, private val items: List<Stage>) : (Int) -> Any {
    override operator fun invoke(index: Int) = key(items[index])
}
