/*
 * One actor's consent for a subject: state, purposes, epoch-millisecond expiry and subject
 * confirmation.
 */
package org.example.bww.dev.core.model

data class ConsentDecision(
    val subjectId: String,
    val actorId: String,
    val state: ConsentState,
    val purposes: Set<PermissionPurpose>,
    val validUntilEpochMs: Long,
    val subjectConfirmed: Boolean,
)
