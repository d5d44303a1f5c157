/*
 * Pure, stateless checks decide reminder states, source freshness, lesson publishability, notice
 * visibility, publication workflow moves and notification delivery times. Each check catches its
 * own parsing failures and returns the most restrictive answer: invalid, not publishable, not
 * visible, or due. emergencyEligible builds on freshness. publishable and catalogueErrors both
 * reuse safeAssetPath and safeSource. visibleNotices combines a correction scan with
 * noticeVisible, and deliveryTime relies on nextAllowed to move times out of quiet hours.
 */
package org.example.bww.dev.core.model

import java.net.URI
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

object SafetyRules {
  fun reminderState(
    target: String,
    enabled: Boolean,
    completed: Boolean,
    notified: Boolean,
    now: LocalDateTime,
  ): ReminderState =
    if (completed) ReminderState.COMPLETED else if (!enabled) ReminderState.DISABLED else {
      // An unparseable target counts as due, so bad data shows as missed or past due instead of
      // staying upcoming forever; a target equal to now is also due.
      val due = runCatching { !LocalDateTime.parse(target).isAfter(now) }.getOrDefault(true)
      if (due) if (notified) ReminderState.PAST_DUE else ReminderState.MISSED else ReminderState.UPCOMING
    }

  fun freshness(verifiedAt: String, now: Instant): Freshness =
    runCatching {
      val verified = Instant.parse(verifiedAt)
      if (verified.isAfter(now)) Freshness.INVALID else {
        // Age counts UTC calendar days, not 24-hour spans: verified at 23:59 and checked at 00:01
        // the next day is 1 day old, so 0 to 90 days is VERIFIED, 91 to 180 RECHECK, beyond that
        // STALE.
        val age = ChronoUnit.DAYS.between(verified.atZone(ZoneOffset.UTC).toLocalDate(), now.atZone(ZoneOffset.UTC).toLocalDate())
        if (age < 0) Freshness.INVALID else if (age <= 90) Freshness.VERIFIED else if (age <= 180) Freshness.RECHECK else Freshness.STALE
      }
    }.getOrDefault(Freshness.INVALID)

  /**
   * A STALE or INVALID verification disqualifies even a service marked as emergency.
   */
  fun emergencyEligible(service: Service, now: Instant): Boolean =
    service.emergency && freshness(service.verifiedAt, now) in setOf(Freshness.VERIFIED, Freshness.RECHECK)

  /**
   * The path must be relative, and every segment must be non-empty, not "." or "..", and use only
   * letters, digits, underscore, dot or hyphen: "audio/bn/a.mp3" passes, while "audio//a.mp3" and
   * "../a.mp3" fail.
   */
  fun safeAssetPath(path: String): Boolean =
    path.isNotBlank() && !path.startsWith("/") && path.split('/').all { it.isNotBlank() && it != "." && it != ".." && it.matches(Regex("[A-Za-z0-9_.-]+")) }

  /**
   * Digits only, 3 to 15 of them, so a leading plus sign, spaces or dashes fail.
   */
  fun safePhone(number: String): Boolean = number.matches(Regex("[0-9]{3,15}"))

  /**
   * Malformed URI syntax is caught and yields false, as does any non-https scheme, a missing host
   * or embedded user info.
   */
  fun safeSource(url: String): Boolean =
    runCatching { URI(url).let { it.scheme == "https" && !it.host.isNullOrBlank() && it.userInfo == null } }.getOrDefault(false)

  fun publishable(lesson: Lesson, today: LocalDate): Boolean =
    runCatching {
      // A missing or malformed date anywhere below throws and is turned into false. Audio must be
      // either fully absent and unreviewed, or both languages present, reviewed and on safe paths.
      // The review date may be today, but the next review must fall strictly after today.
      lesson.version >= 1 &&
        lesson.status == Publication.PUBLISHED &&
        !lesson.demo && !lesson.withdrawn && !lesson.expired &&
        listOf(lesson.title, lesson.body, lesson.alt).all { it.bn.isNotBlank() && it.en.isNotBlank() } &&
        lesson.illustration.matches(Regex("[a-z0-9_]+")) &&
        lesson.checklist.isNotEmpty() && lesson.checklist.all { it.bn.isNotBlank() && it.en.isNotBlank() } &&
        (
          if (lesson.audioBn == null && lesson.audioEn == null) !lesson.audioReviewed
          else lesson.audioReviewed && lesson.audioBn != null && lesson.audioEn != null &&
            safeAssetPath(lesson.audioBn) && safeAssetPath(lesson.audioEn)
        ) &&
        lesson.sources.isNotEmpty() && lesson.sources.all { safeSource(it.url) && !Instant.parse(it.checkedAt).atZone(ZoneOffset.UTC).toLocalDate().isAfter(today) } &&
        !lesson.reviewer.isNullOrBlank() &&
        !LocalDate.parse(lesson.reviewedAt).isAfter(today) && LocalDate.parse(lesson.nextReviewAt).isAfter(today)
    }.getOrDefault(false)

  fun noticeVisible(notice: Notice, areaId: String?, now: Instant): Boolean =
    runCatching {
      // The notice shows from publishedAt inclusive until expiresAt exclusive; a notice with no
      // area shows everywhere, while a null areaId sees only notices with no area.
      notice.version >= 1 &&
        notice.status == Publication.PUBLISHED &&
        !notice.reviewer.isNullOrBlank() &&
        safeSource(notice.source.url) &&
        (notice.areaId == null || notice.areaId == areaId) &&
        !Instant.parse(notice.publishedAt).isAfter(now) &&
        now < Instant.parse(notice.expiresAt)
    }.getOrDefault(false)

  fun visibleNotices(notices: List<Notice>, areaId: String?, now: Instant): List<Notice> {
    // Notices replaced by a published correction are hidden, even if the correction has since expired.
    val correctedIds = notices.filter { notice ->
      runCatching {
        // These are the noticeVisible checks without expiry, so an expired correction still hides
        // the notice it replaced.
        notice.version >= 1 &&
          notice.status == Publication.PUBLISHED &&
          !notice.reviewer.isNullOrBlank() &&
          safeSource(notice.source.url) &&
          (notice.areaId == null || notice.areaId == areaId) &&
          !Instant.parse(notice.publishedAt).isAfter(now)
      }.getOrDefault(false)
    }.mapNotNull { it.correctionOf }.toSet()
    return notices.filterNot { it.id in correctedIds || !noticeVisible(it, areaId, now) }
  }

  /**
   * Staying in the same state is never allowed, and EXPIRED is reachable only from PUBLISHED.
   */
  fun transitionAllowed(from: Publication, to: Publication): Boolean =
    when (from) {
      Publication.DRAFT -> to == Publication.PENDING_REVIEW
      Publication.PENDING_REVIEW -> to in setOf(Publication.DRAFT, Publication.APPROVED)
      Publication.APPROVED -> to in setOf(Publication.PUBLISHED, Publication.WITHDRAWN)
      Publication.PUBLISHED -> to in setOf(Publication.WITHDRAWN, Publication.EXPIRED)
      Publication.WITHDRAWN, Publication.EXPIRED -> to == Publication.DRAFT
    }

  // Moves times inside the quiet hours (22:00 to 06:00) to the next 06:00.
  fun nextAllowed(target: ZonedDateTime): ZonedDateTime =
    when {
      // Example: 23:30 on the 5th becomes 06:00 on the 6th, and exactly 22:00 counts as quiet.
      target.hour >= 22 -> target.toLocalDate().plusDays(1).atTime(6, 0).atZone(target.zone)
      // Example: 03:00 becomes 06:00 the same day, while 06:00 itself passes unchanged.
      target.hour < 6 -> target.toLocalDate().atTime(6, 0).atZone(target.zone)
      else -> target
    }

  fun deliveryTime(target: LocalDateTime, now: ZonedDateTime, sentOn: LocalDate?): ZonedDateTime {
    // The target is read in the zone of now, and a past target is delivered now.
    var value = target.atZone(now.zone)
    if (value < now) value = now
    value = nextAllowed(value)
    // One delivery per day: with sentOn the 5th and a value of 14:00 on the 5th, the result is
    // 06:00 on the 6th; a null sentOn never matches.
    return if (sentOn == value.toLocalDate()) value.toLocalDate().plusDays(1).atTime(6, 0).atZone(now.zone) else value
  }

  /**
   * An empty result means no problem was found; unlike publishable, a null review date is accepted
   * here and only a present, unparseable date is reported.
   */
  fun catalogueErrors(lessons: List<Lesson>): List<String> = buildList {
    if (lessons.map { it.id }.distinct().size != lessons.size) add("Duplicate lesson IDs")
    lessons.forEach { lesson ->
      if (!lesson.id.matches(Regex("[a-z0-9-]+")) || lesson.version < 1) add("${lesson.id}: invalid identity")
      if (listOf(lesson.title, lesson.body, lesson.alt).any { it.bn.isBlank() || it.en.isBlank() } ||
        lesson.checklist.isNotEmpty() && lesson.checklist.any { it.bn.isBlank() || it.en.isBlank() }
      ) add("${lesson.id}: missing translation")
      if (lesson.sources.any { !(safeSource(it.url) && runCatching { Instant.parse(it.checkedAt) }.isSuccess) }) add("${lesson.id}: invalid provenance")
      if (lesson.reviewedAt != null && runCatching { LocalDate.parse(lesson.reviewedAt) }.isFailure) add("${lesson.id}: invalid review date")
      if (lesson.nextReviewAt != null && runCatching { LocalDate.parse(lesson.nextReviewAt) }.isFailure) add("${lesson.id}: invalid next review")
      // Adds a single message even when both audio paths are unsafe.
      listOfNotNull(lesson.audioBn, lesson.audioEn).takeIf { it.any { path -> !safeAssetPath(path) } }?.let { add("${lesson.id}: unsafe media path") }
      if (lesson.audioReviewed && (lesson.audioBn == null || lesson.audioEn == null)) add("${lesson.id}: missing reviewed audio")
    }
  }
}
