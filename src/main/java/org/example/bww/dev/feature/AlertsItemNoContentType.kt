/*
 * Returns null as the content type for any reminder event, ignoring the event.
 */
package org.example.bww.dev.feature

import org.example.bww.dev.core.data.ReminderEvent

/** Internal. */
private object AlertsItemNoContentType : (ReminderEvent) -> Nothing? {
    override fun invoke(
        item: ReminderEvent,
    ): Nothing? = null
}
