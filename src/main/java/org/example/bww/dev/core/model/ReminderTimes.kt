/*
 * Converts stored reminder times into instants and finds the next time a repeating reminder fires.
 * Zone strings resolve through zone, where DEVICE means the system default.
 */
package org.example.bww.dev.core.model

import java.time.Instant
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

object ReminderTimes {
    fun zone(value: String): ZoneId =
        if (value == "DEVICE") ZoneId.systemDefault() else ZoneId.of(value)

    fun due(
        target: String,
        zone: String,
        quiet: Boolean,
        now: Instant,
    ): Instant {
        val id = zone(zone)
        // A target that is already past is clamped to now, so before the quiet step the due
        // instant is never earlier than now.
        val time = maxOf(
            LocalDateTime.parse(target).atZone(id).toInstant(),
            now,
        )
        // With quiet set, the time is moved to the next allowed moment.
        val safe =
            if (quiet) SafetyRules.nextAllowed(time.atZone(id)) else time.atZone(id)
        return safe.toInstant()
    }


    fun next(
        repeat: ReminderRepeat,
        clock: LocalTime,
        weekdays: Set<Int>,
        zone: ZoneId,
        after: Instant,
    ): LocalDateTime? {
        if (repeat == ReminderRepeat.ONCE) return null
        require(repeat != ReminderRepeat.WEEKDAYS || weekdays.isNotEmpty())
        require(weekdays.all { it in 1..7 })
        // Checks today plus seven days. For example, after Monday 10:00 with a DAILY clock of
        // 09:00, Monday 09:00 is not later, so Tuesday 09:00 is returned.
        val start = after.atZone(zone).toLocalDate()
        for (offset in 0L..7L) {
            val date = start.plusDays(offset).atTime(clock)
            if (
                (repeat == ReminderRepeat.DAILY || date.dayOfWeek.value in weekdays) &&
                date.atZone(zone).toInstant() > after
            ) return date
        }
        error("No recurrence within eight days")
    }
}
