/*
 * Fallback AuthRepository that reports itself unconfigured: every result-returning call answers
 * Unavailable with no side effects, and the session starts as Guest.
 */
package org.example.bww.dev.core.auth

import kotlinx.coroutines.flow.MutableStateFlow

/** Safe default that reports auth as unavailable and keeps the session as guest. */
class UnconfiguredAuthRepository : AuthRepository {
    override val configured: Boolean = false
    override val session = MutableStateFlow<AuthSession>(AuthSession.Guest)
    override suspend fun sendOtp(e164: String): AuthResult = AuthResult.Unavailable
    override suspend fun verifyOtp(challengeId: String, otp: String): AuthResult = AuthResult.Unavailable
    override suspend fun cancelChallenge() = Unit
    /**
     * Logout is the only write to session here, and it writes Guest, so the session stays Guest
     * throughout.
     */
    override suspend fun logout() { session.value = AuthSession.Guest }
    override suspend fun deleteAccount(): AuthResult = AuthResult.Unavailable
}
