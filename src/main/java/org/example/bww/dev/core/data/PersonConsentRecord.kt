/*
 * One entry of the local consent ledger: purposes is a sorted, comma-joined list of
 * PermissionPurpose names and state is PENDING, GRANTED, REVOKED or EXPIRED.
 */
package org.example.bww.dev.core.data

data class PersonConsentRecord(
    val id: String,
    val personId: String,
    val actorId: String,
    val purposes: String,
    val state: String,
    val expiresEpochMs: Long,
    val subjectConfirmed: Boolean,
    val recordedEpochMs: Long,
)
