/*
 * Turns a per-event key function into an index-based one by reading the event at that index.
 */
package org.example.bww.dev.feature

import org.example.bww.dev.core.data.ReminderEvent

/** Internal. */
private class AlertsItemKey(
    private val key: (ReminderEvent) -> Any?,
    private val items: List<ReminderEvent>,
) : (Int) -> Any? {
    override fun invoke(
        index: Int,
    ): Any? = key(items[index])
}
