/*
 * Skips a reminder's current occurrence by moving it to the following due time, or by marking it
 * notified, so it is not delivered, when none follows, then logs a SKIPPED event.
 */
package org.example.bww.dev.feature

import java.util.UUID

import org.example.bww.dev.core.data.ReminderEvent
import org.example.bww.dev.core.data.ReminderRecord

internal suspend fun WellbeingViewModel.skipReminderUpdate(record: ReminderRecord): ReminderRecord? {
    // The stored copy is read again, so a reminder missing for owner "legacy-self" returns null
    // and logs nothing.
    val current = graph.database
        .ownerRecordsDao()
        .reminder("legacy-self", record.id) ?: return null
    val next = following(current)
    val updated = changeReminder(current.id) {
        if (next == null) {
            it.copy(notified = true)
        } else {
            it.copy(
                targetLocal = next.toString(),
                notified = false,
            )
        }
    }
    // The event's target date is taken from the reminder as loaded before the update.
    graph.database.ownerRecordsDao().insertEvent(
        ReminderEvent(
            id = UUID.randomUUID().toString(),
            reminderId = current.id,
            occurrence = current.targetLocal,
            state = "SKIPPED",
            atEpoch = System.currentTimeMillis(),
        ),
    )
    return updated
}
