/*
 * Turns a per-event content type function into an index-based one, and an index outside items
 * throws.
 */
package org.example.bww.dev.feature

import org.example.bww.dev.core.data.ReminderEvent

/** Internal. */
private class AlertsItemContentType(
    private val contentType: (ReminderEvent) -> Any?,
    private val items: List<ReminderEvent>,
) : (Int) -> Any? {
    override fun invoke(
        index: Int,
    ): Any? = contentType(items[index])
}
