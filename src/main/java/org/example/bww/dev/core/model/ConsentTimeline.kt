/*
 * Finds the consent currently in force for one person and actor pair from an event history. It
 * returns null when the history is malformed, has no single latest event, or does not end in an
 * unexpired, confirmed grant.
 */
package org.example.bww.dev.core.model

object ConsentTimeline {
    fun current(events: List<ConsentHistoryItem>, personId: String, actorId: String, nowEpochMs: Long): ConsentDecision? {
        if (personId.isBlank() || actorId.isBlank() || nowEpochMs < 0) return null
        val scoped = events.filter { it.personId == personId && it.actorId == actorId }
        // Any scoped event with a blank id, a future recording time, or an expiry before its
        // recording rejects the whole history.
        if (scoped.isEmpty() || scoped.any { it.eventId.isBlank() || it.recordedEpochMs < 0 || it.recordedEpochMs > nowEpochMs || it.expiresEpochMs < 0 || it.expiresEpochMs < it.recordedEpochMs }) return null
        val latestRecorded = scoped.maxOf { it.recordedEpochMs }
        // Ambiguous history (several events at the latest timestamp) yields no decision.
        val latest = scoped.filter { it.recordedEpochMs == latestRecorded }.singleOrNull() ?: return null
        if (scoped.map { it.eventId }.toSet().size != scoped.size) return null
        // Expiry is exclusive, so a grant stops counting once nowEpochMs equals expiresEpochMs.
        if (latest.state != ConsentState.GRANTED || !latest.subjectConfirmed || latest.purposes.isEmpty() || nowEpochMs >= latest.expiresEpochMs) return null
        return ConsentDecision(latest.personId, latest.actorId, latest.state, latest.purposes, latest.expiresEpochMs, latest.subjectConfirmed)
    }
}
