/*
 * Declares the account-session operations as suspend calls, most returning an AuthResult, with the
 * current session exposed as a StateFlow that observers can read.
 */
package org.example.bww.dev.core.auth

import kotlinx.coroutines.flow.StateFlow

/**
 * Repository contract for account sessions.
 */
interface AuthRepository {
    val configured: Boolean
    val session: StateFlow<AuthSession>

    suspend fun sendOtp(e164: String): AuthResult
    suspend fun verifyOtp(challengeId: String, otp: String): AuthResult
    suspend fun cancelChallenge()
    suspend fun logout()
    suspend fun deleteAccount(): AuthResult
}
