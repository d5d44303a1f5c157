/*
 * Validates a period record against note length, pain range, symptoms, flow values and the
 * cycle-tracking preference, then writes it in one database transaction and calls the completion
 * callback. Any failed check throws before anything is written.
 */
package org.example.bww.dev.feature

import androidx.room.withTransaction
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import org.example.bww.dev.core.data.LegacySensitiveCodec
import org.example.bww.dev.core.data.PeriodRecord
import org.example.bww.dev.core.model.CycleEstimator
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
            start = LocalDate.parse(record.startDate),
            end = record.endDate?.let(LocalDate::parse),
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
        done()
    }
}

/**
 * Inside the caller's transaction: the entry must be in the past and overlap no stored period, and
 * then the row and its sealed copy in the secret vault are written together.
 */
private suspend fun putPeriodRecords(model: WellbeingViewModel, entry: ObservedPeriod, record: PeriodRecord) {
    val existing = model.graph.database.ownerRecordsDao().allPeriods("legacy-self").map {
        ObservedPeriod(it.id, LocalDate.parse(it.startDate), it.endDate?.let(LocalDate::parse))
    }
    require(CycleEstimator.valid(entry, existing, LocalDate.now()))
    model.graph.ownerRecords.savePeriod("legacy-self", record)
    model.graph.selfSecretVault.saveSelf("PERIOD", record.id, LegacySensitiveCodec.period(record))
}
