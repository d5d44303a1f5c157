/*
 * Exercises the SafetyRules checks that gate reminders, service freshness, media and source paths,
 * lesson publication, catalogue validation, notice visibility, the publication workflow and
 * delivery time. Fixed clock values make every date boundary exact, and each lesson case copies
 * one passing baseline and changes a single field, so a failure points at one rule.
 */
package org.example.bww.dev.core.model

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SafetyRulesTest {
    private val now = Instant.parse("2026-12-16T10:00:00Z")
    private val today = LocalDate.parse("2026-12-16")
    private val pair = TextPair("বাংলা", "English")
    private val source = Source("Guide", "https://example.org/guide", "2026-11-01T00:00:00Z", pair)

    /**
     * Baseline lesson that publishable accepts on the test day; the cases below copy it and change
     * one field.
     */
    private fun lesson(id: String = "hand-washing") = Lesson(
        id, id, 1, Track.WASH, "hygiene", listOf(Stage.YOUNG_ADULT), emptyList(), pair, pair, listOf(pair),
        "ill_wash", pair, null, null, false, listOf(source), "owner", "reviewer", "2026-12-01", "2027-06-01",
        Publication.PUBLISHED, false, false, false, false,
    )

    private fun service(verifiedAt: String, emergency: Boolean = true) =
        Service("national-999", pair, "emergency", null, "999", pair, source, verifiedAt, pair, pair, emergency)

    @Test
    fun reminderStateFollowsCompletionEnablementAndDueTime() {
        val at = LocalDateTime.parse("2026-12-16T10:00")
        // Completion wins over the enablement flag: with the second flag false and the third true
        // the state is COMPLETED, not DISABLED.
        assertEquals(ReminderState.COMPLETED, SafetyRules.reminderState("2026-12-20T10:00", false, true, false, at))
        assertEquals(ReminderState.DISABLED, SafetyRules.reminderState("2026-12-20T10:00", false, false, false, at))
        assertEquals(ReminderState.UPCOMING, SafetyRules.reminderState("2026-12-16T10:01", true, false, false, at))
        // A due time equal to the current time already counts as missed, not upcoming.
        assertEquals(ReminderState.MISSED, SafetyRules.reminderState("2026-12-16T10:00", true, false, false, at))
        // With the last flag set, a past due time reads as PAST_DUE instead of MISSED.
        assertEquals(ReminderState.PAST_DUE, SafetyRules.reminderState("2026-12-15T10:00", true, false, true, at))
        assertEquals(ReminderState.MISSED, SafetyRules.reminderState("not a time", true, false, false, at))
    }

    @Test
    fun freshnessAgesByCalendarDayAndGatesTheEmergencyButton() {
        // Days count by calendar date, not elapsed hours: 23:59 on 17 September is under 89 and a
        // half days before now yet counts as 90, the last VERIFIED day.
        assertEquals(Freshness.VERIFIED, SafetyRules.freshness("2026-09-17T23:59:00Z", now))   // 90 days
        assertEquals(Freshness.RECHECK, SafetyRules.freshness("2026-09-16T00:00:00Z", now))    // 91 days
        assertEquals(Freshness.RECHECK, SafetyRules.freshness("2026-06-19T00:00:00Z", now))    // 180 days
        assertEquals(Freshness.STALE, SafetyRules.freshness("2026-06-18T00:00:00Z", now))      // 181 days
        assertEquals(Freshness.INVALID, SafetyRules.freshness("2026-12-17T00:00:00Z", now))
        assertEquals(Freshness.INVALID, SafetyRules.freshness("yesterday", now))
        // Verified 168 days earlier is RECHECK, which still allows the emergency button; STALE at
        // 181 days does not.
        assertTrue(SafetyRules.emergencyEligible(service("2026-07-01T00:00:00Z"), now))
        assertFalse(SafetyRules.emergencyEligible(service("2026-06-18T00:00:00Z"), now))
        // A fresh check is not enough when the service itself is not marked as emergency.
        assertFalse(SafetyRules.emergencyEligible(service("2026-12-01T00:00:00Z", emergency = false), now))
    }

    @Test
    fun pathsPhonesAndSourcesAreCheckedStrictly() {
        assertTrue(SafetyRules.safeAssetPath("audio/bn/a.mp3"))
        // Rejects an empty path, a leading slash, an empty segment, parent and current directory
        // segments, and a space.
        listOf("", "/audio/a.mp3", "audio//a.mp3", "../a.mp3", "audio/./a.mp3", "audio/a b.mp3").forEach {
            assertFalse(it, SafetyRules.safeAssetPath(it))
        }
        assertTrue(SafetyRules.safePhone("999"))
        // Two digits are too short, a plus sign and spaces are refused, and sixteen digits are too
        // long.
        listOf("99", "+8801712345678", "0171 234", "1234567890123456").forEach { assertFalse(it, SafetyRules.safePhone(it)) }
        assertTrue(SafetyRules.safeSource("https://example.org/a"))
        listOf("http://example.org", "https:///path", "https://user@example.org/", "https://exa mple.org").forEach {
            assertFalse(it, SafetyRules.safeSource(it))
        }
    }

    @Test
    fun publishableNeedsReviewWindowSourcesAndCompleteAudio() {
        assertTrue(SafetyRules.publishable(lesson(), today))
        assertTrue(SafetyRules.publishable(lesson().copy(reviewedAt = "2026-12-16"), today))
        assertFalse(SafetyRules.publishable(lesson().copy(nextReviewAt = "2026-12-16"), today))
        // A review date after today is refused, while review on the day itself passes.
        assertFalse(SafetyRules.publishable(lesson().copy(reviewedAt = "2026-12-17"), today))
        assertFalse(SafetyRules.publishable(lesson().copy(reviewedAt = null), today))
        assertFalse(SafetyRules.publishable(lesson().copy(status = Publication.APPROVED), today))
        assertFalse(SafetyRules.publishable(lesson().copy(demo = true), today))
        assertFalse(SafetyRules.publishable(lesson().copy(reviewer = " "), today))
        assertFalse(SafetyRules.publishable(lesson().copy(checklist = emptyList()), today))
        // The illustration key ill_wash passes but Ill-Wash, with capitals and a hyphen, does not.
        assertFalse(SafetyRules.publishable(lesson().copy(illustration = "Ill-Wash"), today))
        assertFalse(SafetyRules.publishable(lesson().copy(sources = listOf(source.copy(checkedAt = "2026-12-17T00:00:00Z"))), today))
        // Claiming reviewed audio needs both the Bengali and the English file; none or only one
        // blocks publication.
        assertFalse(SafetyRules.publishable(lesson().copy(audioReviewed = true), today))
        assertFalse(SafetyRules.publishable(lesson().copy(audioBn = "audio/bn/a.wav", audioReviewed = true), today))
        assertTrue(SafetyRules.publishable(lesson().copy(audioBn = "audio/bn/a.wav", audioEn = "audio/en/a.wav", audioReviewed = true), today))
    }

    @Test
    fun catalogueErrorsReportIdentityTranslationProvenanceAndMedia() {
        assertEquals(emptyList<String>(), SafetyRules.catalogueErrors(listOf(lesson())))
        // Duplicates yield one catalogue-wide message without an id, not one per lesson.
        assertEquals(listOf("Duplicate lesson IDs"), SafetyRules.catalogueErrors(listOf(lesson(), lesson())))
        val errors = SafetyRules.catalogueErrors(listOf(
            lesson("Bad Id"),
            lesson("no-bn").copy(title = TextPair("", "Title")),
            lesson("http-source").copy(sources = listOf(source.copy(url = "http://example.org"))),
            lesson("bad-date").copy(nextReviewAt = "June"),
            lesson("bad-media").copy(audioBn = "../a.wav", audioEn = "/b.wav", audioReviewed = true),
            lesson("half-audio").copy(audioEn = "audio/en/a.wav", audioReviewed = true),
        ))
        // Each remaining error is prefixed by the lesson id and listed in input order; each of
        // these lessons breaks one rule, so each yields exactly one message.
        assertEquals(listOf(
            "Bad Id: invalid identity", "no-bn: missing translation", "http-source: invalid provenance",
            "bad-date: invalid next review", "bad-media: unsafe media path", "half-audio: missing reviewed audio",
        ), errors)
    }

    @Test
    fun noticesShowInTheirWindowAndAreaAndCorrectionsHideTheOriginal() {
        fun notice(id: String, area: String? = null, expires: String = "2027-01-01T00:00:00Z", correctionOf: String? = null) =
            Notice(id, pair, pair, area, source, "2026-12-01T00:00:00Z", expires, "reviewer", Publication.PUBLISHED, correctionOf)
        assertTrue(SafetyRules.noticeVisible(notice("a"), null, now))
        assertTrue(SafetyRules.noticeVisible(notice("a", "dhaka-savar"), "dhaka-savar", now))
        // An area-scoped notice stays hidden when the user's area is unknown.
        assertFalse(SafetyRules.noticeVisible(notice("a", "dhaka-savar"), null, now))
        // Expiry is exclusive: a notice expiring exactly now is already hidden.
        assertFalse(SafetyRules.noticeVisible(notice("a", expires = "2026-12-16T10:00:00Z"), null, now))
        val list = listOf(notice("old"), notice("fix", expires = "2026-12-10T00:00:00Z", correctionOf = "old"), notice("other"))
        // The expired correction is hidden itself, yet its original stays hidden too; only the
        // unrelated notice remains.
        assertEquals(listOf("other"), SafetyRules.visibleNotices(list, null, now).map { it.id })
    }

    @Test
    fun publicationMovesOnlyAlongTheWorkflow() {
        assertTrue(SafetyRules.transitionAllowed(Publication.DRAFT, Publication.PENDING_REVIEW))
        assertTrue(SafetyRules.transitionAllowed(Publication.PUBLISHED, Publication.EXPIRED))
        assertTrue(SafetyRules.transitionAllowed(Publication.EXPIRED, Publication.DRAFT))
        assertFalse(SafetyRules.transitionAllowed(Publication.DRAFT, Publication.PUBLISHED))
        assertFalse(SafetyRules.transitionAllowed(Publication.APPROVED, Publication.EXPIRED))
        Publication.entries.forEach { assertFalse(SafetyRules.transitionAllowed(it, it)) }
    }

    @Test
    fun deliveryLeavesQuietHoursAndKeepsOneADay() {
        val zone = ZoneId.of("Asia/Dhaka")
        val at = LocalDateTime.parse("2026-12-16T12:00").atZone(zone)
        assertEquals(at, SafetyRules.deliveryTime(LocalDateTime.parse("2026-12-16T09:00"), at, null))
        assertEquals(LocalDateTime.parse("2026-12-17T06:00").atZone(zone), SafetyRules.deliveryTime(LocalDateTime.parse("2026-12-16T22:00"), at, null))
        // 03:00 also lies in quiet hours, so it waits until 06:00 the same morning.
        assertEquals(LocalDateTime.parse("2026-12-17T06:00").atZone(zone), SafetyRules.deliveryTime(LocalDateTime.parse("2026-12-17T03:00"), at, null))
        // With a delivery already recorded for today, an allowed 14:00 slot still moves to 06:00
        // the next day.
        assertEquals(LocalDateTime.parse("2026-12-17T06:00").atZone(zone), SafetyRules.deliveryTime(LocalDateTime.parse("2026-12-16T14:00"), at, LocalDate.parse("2026-12-16")))
    }
}
