/*
 * Maps a list index to the content type computed for the stage at that index, which may be null.
 */
package org.example.bww.dev.feature

import org.example.bww.dev.core.model.Stage

private class StageItemContentType(
    private val contentType: (Stage) -> Any?,
    private val items: List<Stage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
