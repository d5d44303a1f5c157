/*
 * Predicts the window for the next period start from recorded periods, after profile switches
 * allow it. Every record must lie in the past and overlap no other record, and an open record
 * counts as running until today.
 */
package org.example.bww.dev.core.model

import java.time.LocalDate
import java.time.temporal.ChronoUnit

object CycleEstimator {
    fun valid(entry: ObservedPeriod, others: List<ObservedPeriod>, today: LocalDate): Boolean {
        if (entry.start > today || entry.end != null && (entry.end < entry.start || entry.end > today)) return false
        val last = entry.end ?: today
        return others.filterNot { it.id == entry.id }.none {
            val hisLast = it.end ?: today
            // Sharing even one day counts as overlap, because both comparisons include equality.
            entry.start <= hisLast && last >= it.start
        }
    }

    fun estimate(records: List<ObservedPeriod>, profile: HealthProfile, today: LocalDate): CycleWindow? {
        if (!profile.cycleEnabled || !profile.estimatesEnabled || !profile.cycleHistoryConfirmed || !profile.estimatesSuitable()) return null
        val r = records.sortedBy { it.start }
        if (r.size < 4 || r.any { !valid(it, r, today) }) return null
        // Only the last seven periods feed the estimate, giving at most six intervals.
        val recent = r.takeLast(7)
        if (recent.any { it.end == null }) return null
        val intervals = recent.zipWithNext { a, b -> ChronoUnit.DAYS.between(a.start, b.start) }
        if (intervals.size < 3 || intervals.any { it !in 21..35 }) return null
        val min = intervals.minOrNull() ?: return null
        val max = intervals.maxOrNull() ?: return null
        if (max - min > 7) return null
        // Window spans the shortest to longest observed interval, padded by two days each side.
        val last = r.last().start
        // Example: intervals of 27, 28 and 30 days give a window from day 25 through day 32 after
        // the last start.
        val fromDay = last.plusDays(min - 2)
        val throughDay = last.plusDays(max + 2)
        val result = CycleWindow(fromDay, throughDay, intervals.size)
        // A window that ends before today is dropped.
        return result.takeIf { it.through >= today }
    }
}
