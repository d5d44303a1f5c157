/*
 * Closed set of auth outcomes, so a when over AuthResult can be exhaustive; only Challenge carries
 * data.
 */
package org.example.bww.dev.core.auth

/**
 * Auth-domain result taxonomy.
 */
sealed interface AuthResult {
    data object Success : AuthResult
    data class Challenge(val opaqueId: String) : AuthResult
    data object Invalid : AuthResult
    data object Expired : AuthResult
    data object RateLimited : AuthResult
    data object Unavailable : AuthResult
}
