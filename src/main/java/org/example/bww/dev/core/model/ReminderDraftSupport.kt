/*
 * Turns reminder draft input into its first firing time and matches a draft to an allowed guidance
 * card. Both functions return null instead of throwing when the input cannot be used.
 */
package org.example.bww.dev.core.model

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

object ReminderDraftSupport {
    fun firstOccurrence(
        requested: LocalDateTime,
        repeat: ReminderRepeat,
        weekdays: Set<Int>,
        zone: ZoneId,
        now: Instant,
    ): LocalDateTime? {
        // Weekday numbers follow java.time, Monday 1 to Sunday 7, so an empty or out-of-range set
        // rejects the draft.
        if (repeat == ReminderRepeat.WEEKDAYS &&
            (weekdays.isEmpty() || weekdays.any { it !in 1..7 })
        ) return null
        if (repeat == ReminderRepeat.ONCE) {
            // A one-off time that is already reached yields null and does not roll over.
            return requested.takeIf { it.atZone(zone).toInstant() > now }
        }
        // Search up to 371 days ahead for the first matching day in the future.
        for (offset in 0L..370L) {
            val date = requested.plusDays(offset)
            if (repeat == ReminderRepeat.WEEKDAYS &&
                date.dayOfWeek.value !in weekdays
            ) continue
            if (date.atZone(zone).toInstant() > now) return date
        }
        return null
    }

    fun eligibleSuggestion(
        profile: HealthProfile,
        ruleId: String?,
    ): GuidanceCard? {
        if (ruleId.isNullOrBlank()) return null
        // Only a card that matches the id and is reviewed as non-clinical is returned.
        return RecommendationMatrix.cards(profile, limit = Int.MAX_VALUE).firstOrNull {
            it.id == ruleId && it.review == GuidanceReview.NON_CLINICAL
        }
    }
}
