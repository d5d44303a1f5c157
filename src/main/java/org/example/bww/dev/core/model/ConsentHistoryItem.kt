/*
 * One recorded consent event for a person, with recording and expiry times in epoch milliseconds.
 */
package org.example.bww.dev.core.model

data class ConsentHistoryItem(
    val eventId: String,
    val personId: String,
    val actorId: String,
    val state: ConsentState,
    val purposes: Set<PermissionPurpose>,
    val subjectConfirmed: Boolean,
    val recordedEpochMs: Long,
    val expiresEpochMs: Long,
)
