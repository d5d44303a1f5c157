/*
 * Derives cycle statistics, calendar layouts and day highlighting from observed period records.
 * Summary ignores records that start after today, and monthGrid does not use records at all.
 */
package org.example.bww.dev.core.model

import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit

object PeriodTracking {
    fun summary(records: List<ObservedPeriod>, today: LocalDate): CycleTrackingSummary {
        val visible = records
            .filter { it.start <= today }
            .sortedBy { it.start }
        val durations = visible.mapNotNull { record ->
            val end = record.end?.takeIf { it in record.start..today } ?: return@mapNotNull null
            ChronoUnit.DAYS.between(record.start, end) + 1L
        }
        // Cycle lengths only count consecutive periods that both have an end date.
        val cycleLengths = visible.zipWithNext().mapNotNull { (first, second) ->
            first.end ?: return@mapNotNull null
            second.end ?: return@mapNotNull null
            // Measured from start to start, so a zero gap from two records on one date is dropped.
            ChronoUnit.DAYS.between(first.start, second.start).takeIf { it > 0L }
        }
        return CycleTrackingSummary(
            durations.size,
            cycleLengths.size,
            cycleLengths.minOrNull(),
            cycleLengths.maxOrNull(),
            durations.minOrNull(),
            durations.maxOrNull(),
            visible.any { it.end == null },
        )
    }

    fun monthGrid(month: YearMonth): List<LocalDate?> {
        val firstDayOffset = month.atDay(1).dayOfWeek.value - 1
        // Cells start on Monday and round up to whole weeks: a 31-day month beginning on Wednesday
        // has offset 2 and (31 + 2 + 6) / 7 * 7 = 35 cells.
        val totalCells = ((month.lengthOfMonth() + firstDayOffset + 6) / 7) * 7
        return List(totalCells) { index ->
            val day = index - firstDayOffset + 1
            if (day in 1..month.lengthOfMonth()) month.atDay(day) else null
        }
    }

    fun isObservedDay(date: LocalDate, records: List<ObservedPeriod>): Boolean = records.any { record ->
        val end = record.end
        // A period with no end date counts only its start day.
        if (end == null) date == record.start else date in record.start..end
    }
}
