/*
 * Who acts, in which role, on whom; both flags default to false.
 */
package org.example.bww.dev.core.model

data class AccessContext(
    val actorId: String,
    val role: ClientRole,
    val subjectId: String,
    val locallyUnlocked: Boolean = false,
    val identityVerified: Boolean = false,
)
