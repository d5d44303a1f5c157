/*
 * Decides whether an actor may reach a person's data for one purpose. Shared checks on
 * identifiers, subject match, timestamp and local unlock run first. The role then picks the rule,
 * and any unlisted role is denied.
 */
package org.example.bww.dev.core.model

object PersonAccessPolicy {
    fun allowed(
        ctx: AccessContext,
        targetPersonId: String,
        purpose: PermissionPurpose,
        consent: ConsentDecision?,
        nowEpochMs: Long,
    ): Boolean {
        // Every access requires non-blank actor and target identifiers.
        if (targetPersonId.isBlank() || ctx.actorId.isBlank()) return false

        // The active subject must match the exact profile being accessed.
        if (ctx.subjectId != targetPersonId) return false

        // Negative timestamps are rejected.
        if (nowEpochMs < 0) return false

        if (!ctx.locallyUnlocked) return false

        return when (ctx.role) {
            ClientRole.SELF ->
                ctx.identityVerified &&
                    ctx.subjectId == targetPersonId &&
                    ctx.actorId == targetPersonId

            // A health worker needs a granted, subject-confirmed consent issued to this actor for
            // this person that lists the purpose and has not expired. A nowEpochMs equal to
            // validUntilEpochMs is refused.
            ClientRole.HEALTH_WORKER -> {
                ctx.identityVerified &&
                    consent != null &&
                    consent.subjectConfirmed &&
                    consent.state == ConsentState.GRANTED &&
                    consent.subjectId == targetPersonId &&
                    consent.actorId == ctx.actorId &&
                    purpose in consent.purposes &&
                    nowEpochMs < consent.validUntilEpochMs
            }

            else -> false
        }
    }
}
