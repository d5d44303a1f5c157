/*
 * Turns a per-stage content-type function into an index-based one. The index must lie within
 * items.
 */
package org.example.bww.dev.feature

import org.example.bww.dev.core.model.Stage

internal class QuickProfileContentType(private val contentType: (Stage) -> Any, private val items: List<Stage>) : (Int) -> Any {
    override operator fun invoke(index: Int) = contentType(items[index])
}
