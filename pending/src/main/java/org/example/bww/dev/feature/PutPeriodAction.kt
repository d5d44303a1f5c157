/*
 * Validates a period record against note length, pain range, symptoms, flow values and the
 * cycle-tracking preference, then writes it in one database transaction, clears the pending-log
 * flag and calls the completion callback. Any failed check throws before anything is written.
 */
package org.example.bww.dev.feature

import androidx.room.withTransaction
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import org.example.bww.dev.core.data.PeriodRecord
import org.example.bww.dev.core.model.ObservedPeriod
import org.example.bww.dev.core.model.PeriodSymptomSet

internal class PutPeriodAction(
    private val record: PeriodRecord,
    private val model: WellbeingViewModel,
    private val done: () -> Unit,
) {
    suspend operator fun invoke() {
        // Dates are parsed first, so a malformed date throws DateTimeParseException before any
        // other check runs.
        val observed = ObservedPeriod(
            id = record.id,
            startDate = LocalDate.parse(record.startDate),
            endDate = record.endDate?.let(LocalDate::parse),
        )
        require(record.notes.length <= 300)
        require(record.pain == null || record.pain in 0..10)
        require(PeriodSymptomSet.isValid(record.symptoms))
        val health = model.graph.preferences.flow.first().health
        require(health.cycleEnabled)
        require(record.flow in setOf("", "LIGHT", "MEDIUM", "HEAVY"))
        model.graph.database.withTransaction {
            putPeriodRecords(model, observed, record)
        }
        model.graph.preferences.updateHealth { it.copy(periodLogPending = false) }
        done()
    }
}
