/*
 * Saves a period for the "legacy-self" owner inside act, so a rejected entry sets the error flag
 * instead of throwing.
 */
package org.example.bww.dev.feature

import java.time.LocalDate

import org.example.bww.dev.core.data.PeriodRecord
import org.example.bww.dev.core.model.CycleEstimator
import org.example.bww.dev.core.model.ObservedPeriod

/**
 * Checks the entry against the stored periods and today's date, and saves the record only when the
 * entry is valid.
*/
internal fun WellbeingViewModel.putPeriod(
    entry: ObservedPeriod,
    record: PeriodRecord,
) = act {
    // Stored dates are parsed as ISO-8601 text; one unparsable stored date fails the whole save.
    val existing = graph.database.ownerRecordsDao().allPeriods("legacy-self").map {
        ObservedPeriod(it.id, LocalDate.parse(it.startDate), it.endDate?.let(LocalDate::parse))
    }
    // Only entry is checked here; record is saved exactly as given.
    require(CycleEstimator.valid(entry, existing, LocalDate.now()))
    graph.ownerRecords.savePeriod("legacy-self", record)
}
