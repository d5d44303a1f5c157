/*
 * Checks ReminderTimes and ReminderDraftSupport against wall-clock times in Asia/Dhaka, with now
 * fixed so each result is exact. due clamps a stored time to now and can move it out of quiet
 * hours; next and firstOccurrence step a daily or weekday rule forward. Weekdays are numbered as
 * in ISO, as the Friday 5 and Saturday 6 cases show.
 */
package org.example.bww.dev.core.model

import java.time.Instant
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class ReminderTimesTest {
    private val dhaka = ZoneId.of("Asia/Dhaka")
    /**
     * Reads a string as Dhaka wall-clock time and turns it into the Instant the methods compare
     * against.
     */
    private fun instant(local: String) = LocalDateTime.parse(local).atZone(dhaka).toInstant()

    @Test
    fun dueClampsToNowAndLeavesQuietHoursOnlyWhenAsked() {
        val now = instant("2026-12-16T10:00")
        assertEquals(instant("2026-12-16T18:30"), ReminderTimes.due("2026-12-16T18:30", "Asia/Dhaka", true, now))
        // A due time already in the past is not kept but clamped to now.
        assertEquals(now, ReminderTimes.due("2026-12-15T18:30", "Asia/Dhaka", true, now))
        // With the flag true, 23:15 falls in quiet hours and moves to 06:00 the next morning.
        assertEquals(instant("2026-12-17T06:00"), ReminderTimes.due("2026-12-16T23:15", "Asia/Dhaka", true, now))
        assertEquals(instant("2026-12-16T23:15"), ReminderTimes.due("2026-12-16T23:15", "Asia/Dhaka", false, now))
        assertEquals(ZoneId.systemDefault(), ReminderTimes.zone("DEVICE"))
    }

    @Test
    fun nextFindsTheFollowingDailyOrWeekdayOccurrence() {
        val monday10 = instant("2026-12-14T10:00")
        assertNull(ReminderTimes.next(ReminderRepeat.ONCE, LocalTime.of(9, 0), emptySet(), dhaka, monday10))
        assertEquals(LocalDateTime.parse("2026-12-15T09:00"), ReminderTimes.next(ReminderRepeat.DAILY, LocalTime.of(9, 0), emptySet(), dhaka, monday10))
        assertEquals(LocalDateTime.parse("2026-12-14T11:00"), ReminderTimes.next(ReminderRepeat.DAILY, LocalTime.of(11, 0), emptySet(), dhaka, monday10))
        // From Monday the 14th, day 5 is Friday the 18th.
        assertEquals(LocalDateTime.parse("2026-12-18T09:00"), ReminderTimes.next(ReminderRepeat.WEEKDAYS, LocalTime.of(9, 0), setOf(5), dhaka, monday10))
        // Day 1 is today, but 09:00 has already passed at 10:00, so the next match is a week
        // later.
        assertEquals(LocalDateTime.parse("2026-12-21T09:00"), ReminderTimes.next(ReminderRepeat.WEEKDAYS, LocalTime.of(9, 0), setOf(1), dhaka, monday10))
        assertThrows(IllegalArgumentException::class.java) { ReminderTimes.next(ReminderRepeat.WEEKDAYS, LocalTime.NOON, emptySet(), dhaka, monday10) }
        // An out-of-range day number throws even for a daily rule.
        assertThrows(IllegalArgumentException::class.java) { ReminderTimes.next(ReminderRepeat.DAILY, LocalTime.NOON, setOf(8), dhaka, monday10) }
    }

    @Test
    fun draftFirstOccurrenceRefusesThePastForOnceAndRollsRepeatsForward() {
        val now = instant("2026-12-16T10:00")
        assertNull(ReminderDraftSupport.firstOccurrence(LocalDateTime.parse("2026-12-16T09:00"), ReminderRepeat.ONCE, emptySet(), dhaka, now))
        assertEquals(LocalDateTime.parse("2026-12-16T11:00"), ReminderDraftSupport.firstOccurrence(LocalDateTime.parse("2026-12-16T11:00"), ReminderRepeat.ONCE, emptySet(), dhaka, now))
        assertEquals(LocalDateTime.parse("2026-12-17T09:00"), ReminderDraftSupport.firstOccurrence(LocalDateTime.parse("2026-12-16T09:00"), ReminderRepeat.DAILY, emptySet(), dhaka, now))
        // 2026-12-16 is a Wednesday; the next Saturday (6) is the 19th.
        assertEquals(LocalDateTime.parse("2026-12-19T09:00"), ReminderDraftSupport.firstOccurrence(LocalDateTime.parse("2026-12-16T09:00"), ReminderRepeat.WEEKDAYS, setOf(6), dhaka, now))
        // Where next throws for an empty or out-of-range day set, firstOccurrence returns null
        // instead.
        assertNull(ReminderDraftSupport.firstOccurrence(LocalDateTime.parse("2026-12-16T09:00"), ReminderRepeat.WEEKDAYS, emptySet(), dhaka, now))
        assertNull(ReminderDraftSupport.firstOccurrence(LocalDateTime.parse("2026-12-16T09:00"), ReminderRepeat.WEEKDAYS, setOf(0), dhaka, now))
    }
}
