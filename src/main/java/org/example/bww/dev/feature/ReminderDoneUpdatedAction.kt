/*
 * Toggles the done state of a reminder. It re-reads the reminder from the database first and
 * returns null when the reminder no longer exists, then records an event describing the change.
 */
package org.example.bww.dev.feature

import java.util.UUID
import org.example.bww.dev.core.data.ReminderEvent
import org.example.bww.dev.core.data.ReminderRecord

internal class ReminderDoneUpdatedAction(
    private val model: WellbeingViewModel,
    private val record: ReminderRecord,
) {
    suspend operator fun invoke(): ReminderRecord? {
        val current = model.graph.database.ownerRecordsDao()
            .reminder("legacy-self", record.id) ?: return null
        val next = model.following(current)
        val updated = model.changeReminder(current.id) {
            // With no following occurrence, the completed flag flips and reopening clears
            // notified; with one, the reminder moves to that occurrence and stays open.
            if (next == null) {
                it.copy(
                    completed = !it.completed,
                    notified = if (it.completed) false else it.notified,
                )
            } else {
                it.copy(targetLocal = next.toString(), completed = false, notified = false)
            }
        }
        // The event kind comes from the state read before the change, so a reminder that was
        // completed logs REOPENED.
        model.graph.database.ownerRecordsDao().insertEvent(
            ReminderEvent(
                id = UUID.randomUUID().toString(),
                reminderId = current.id,
                occurrence = current.targetLocal,
                state = if (current.completed) "REOPENED" else "ACKNOWLEDGED",
                atEpoch = System.currentTimeMillis(),
            ),
        )
        return updated
    }
}
