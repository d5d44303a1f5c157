/*
 * Checks the cycle estimator and the period tracking helpers against a fixed day, 10 December
 * 2026, and a history of four closed four-day periods. The estimate is taken for a suitable
 * profile, and then for each change to the profile or the history that must withhold it. Validity
 * checks cover future, reversed and overlapping records. The summary, the calendar grid and the
 * symptom encoding are checked on the same data.
 */
package org.example.bww.dev.core.model

import java.time.LocalDate
import java.time.YearMonth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CycleTrackingTest {
    private val today = LocalDate.parse("2026-12-10")
    private val suitable = HealthProfile(
        ageBand = AgeBand.AGE_25_34, lifeStage = LifeStage.GENERAL, breastfeeding = HealthAnswer.NO,
        conditions = mapOf(KnownCondition.PCOS to HealthAnswer.NO, KnownCondition.THYROID to HealthAnswer.NO),
        cycleEnabled = true, estimatesEnabled = true, cycleHistoryConfirmed = true,
    )
    /**
     * Builds a period that ends days after its start, or is left open when days is null; with the
     * default of 4, a start on the 20th ends on the 24th.
     */
    private fun period(id: String, start: String, days: Long? = 4) =
        LocalDate.parse(start).let { ObservedPeriod(id, it, days?.let { d -> it.plusDays(d) }) }
    // Starts 28, 27 and 30 days apart: the window runs from 27 - 2 to 30 + 2 days after the last start.
    private val history = listOf(period("a", "2026-08-20"), period("b", "2026-09-17"), period("c", "2026-10-14"), period("d", "2026-11-13"))

    @Test
    fun estimatePadsTheObservedIntervalRange() {
        // The last start, 13 November, plus 27 - 2 = 25 days gives 8 December, and plus 30 + 2 =
        // 32 days gives 15 December.
        assertEquals(CycleWindow(LocalDate.parse("2026-12-08"), LocalDate.parse("2026-12-15"), 3), CycleEstimator.estimate(history, suitable, today))
    }

    @Test
    fun estimateIsWithheldWhenProfileOrRecordsDoNotAllowIt() {
        // The estimate is also withheld for the under-18 band, for missing PCOS and thyroid
        // answers, for only three periods, and for a last period still open.
        assertNull(CycleEstimator.estimate(history, suitable.copy(estimatesEnabled = false), today))
        assertNull(CycleEstimator.estimate(history, suitable.copy(ageBand = AgeBand.UNDER_18), today))
        assertNull(CycleEstimator.estimate(history, suitable.copy(conditions = emptyMap()), today))
        assertNull(CycleEstimator.estimate(history.take(3), suitable, today))
        assertNull(CycleEstimator.estimate(history.dropLast(1) + period("d", "2026-11-13", null), suitable, today))
        assertNull(CycleEstimator.estimate(history.dropLast(1) + period("d", "2026-11-25"), suitable, today))   // 42 days
        assertNull(CycleEstimator.estimate(history.take(2) + period("c", "2026-10-09") + history[3], suitable, today))   // 28, 22, 35: spread > 7
        assertNull(CycleEstimator.estimate(history, suitable, LocalDate.parse("2026-12-16")))   // the window ended on the 15th
    }

    @Test
    fun validRecordsLieInThePastAndNeverOverlap() {
        // A record is valid only if it is not in the future, does not end before it starts, and
        // shares no day with any record other than itself.
        assertTrue(CycleEstimator.valid(period("x", "2026-12-01"), history, today))
        assertFalse(CycleEstimator.valid(period("x", "2026-12-11", null), history, today))
        assertFalse(CycleEstimator.valid(ObservedPeriod("x", today, today.minusDays(1)), history, today))
        assertFalse(CycleEstimator.valid(period("x", "2026-11-17"), history, today))   // shares the 17th with d
        assertTrue(CycleEstimator.valid(history[0], history, today))                  // itself is not an overlap
    }

    @Test
    fun summaryCountsClosedPeriodsAndStartToStartCycles() {
        // The open period and the one starting after today stay out of the counts: 4 closed
        // periods and 3 start-to-start cycles, ranging from 27 to 30 days.
        val s = PeriodTracking.summary(history + period("open", "2026-12-06", null) + period("future", "2026-12-20"), today)
        assertEquals(CycleTrackingSummary(4, 3, 27, 30, 5, 5, true), s)
        // An end day counts as observed: the 17th is d's last day (13 + 4) and the 18th is not. An
        // open period covers only its start day.
        assertTrue(PeriodTracking.isObservedDay(LocalDate.parse("2026-11-17"), history))
        assertFalse(PeriodTracking.isObservedDay(LocalDate.parse("2026-11-18"), history))
        assertTrue(PeriodTracking.isObservedDay(LocalDate.parse("2026-12-12"), listOf(period("open", "2026-12-12", null))))
        assertFalse(PeriodTracking.isObservedDay(LocalDate.parse("2026-12-13"), listOf(period("open", "2026-12-12", null))))
    }

    @Test
    fun monthGridStartsOnMondayInWholeWeeks() {
        // 1 December 2026 is a Tuesday, so one null fills Monday, and 1 + 31 = 32 cells are padded
        // to 35, which is five whole weeks. The 31st sits at index 31.
        val grid = PeriodTracking.monthGrid(YearMonth.of(2026, 12))   // starts on a Tuesday
        assertEquals(35, grid.size)
        assertNull(grid[0])
        assertEquals(LocalDate.parse("2026-12-01"), grid[1])
        assertEquals(LocalDate.parse("2026-12-31"), grid[31])
        assertNull(grid[32])
        assertEquals(28, PeriodTracking.monthGrid(YearMonth.of(2021, 2)).size)   // Monday the 1st, 28 days
    }

    @Test
    fun symptomsEncodeSortedAndRejectUnknownOrRepeatedNames() {
        // Encoding sorts the names, and parsing drops empty and unknown names. Validation rejects
        // repeats and unknown names but accepts having no symptoms.
        assertEquals("CRAMPS,NAUSEA", PeriodSymptomSet.encode(setOf(PeriodSymptom.NAUSEA, PeriodSymptom.CRAMPS)))
        assertEquals(setOf(PeriodSymptom.CRAMPS), PeriodSymptomSet.parse("CRAMPS,,UNKNOWN"))
        assertTrue(PeriodSymptomSet.isValid(""))
        assertTrue(PeriodSymptomSet.isValid("HEADACHE,BLOATING"))
        assertFalse(PeriodSymptomSet.isValid("HEADACHE,HEADACHE"))
        assertFalse(PeriodSymptomSet.isValid("FEVER"))
    }
}
