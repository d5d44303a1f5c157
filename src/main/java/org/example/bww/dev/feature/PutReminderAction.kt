/*
 * Saves a reminder draft from start to finish: it checks the title, finds the first occurrence
 * after now in the given zone, writes the record in a transaction, schedules it only after the
 * transaction returns, and then calls the completion callback.
 */
package org.example.bww.dev.feature

import androidx.room.withTransaction
import java.time.Instant
import java.time.LocalDateTime
import org.example.bww.dev.core.model.ReminderDraftSupport
import org.example.bww.dev.core.model.ReminderRepeat
import org.example.bww.dev.core.model.ReminderTimes

internal class PutReminderAction(
    private val title: String,
    private val target: LocalDateTime,
    private val recurrence: ReminderRepeat,
    private val weekdays: Set<Int>,
    private val zoneId: String,
    private val model: WellbeingViewModel,
    private val done: () -> Unit,
    private val existingId: String?,
    private val kind: Int,
    private val quiet: Boolean,
) {
    suspend operator fun invoke() {
        require(title.length <= 100)
        val zone = ReminderTimes.zone(zoneId)
        // When firstOccurrence returns null, requireNotNull throws IllegalArgumentException with
        // this message and nothing is written.
        val first = requireNotNull(
            ReminderDraftSupport.firstOccurrence(target, recurrence, weekdays, zone, Instant.now()),
        ) { "No future reminder occurrence is available" }
        val record = model.graph.database.withTransaction {
            PutReminderRecordAction(
                existingId, first, kind, title, recurrence, weekdays, target, zoneId, quiet, model,
            ).invoke()
        }
        model.graph.scheduler.schedule(record)
        done()
    }
}
