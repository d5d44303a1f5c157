/*
 * Checks the entered code against the current challenge, sets the error flag unless the result is
 * Success, and always clears the code field.
 */
package org.example.bww.dev.feature

import androidx.compose.runtime.MutableState
import org.example.bww.dev.core.auth.AuthRepository
import org.example.bww.dev.core.auth.AuthResult

internal class AccountScreenVerifyOtp(
    private val repo: AuthRepository,
    private val challenge: MutableState<String?>,
    private val otp: MutableState<String>,
    private val error: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // A challenge must be set first, since a null value throws here.
        error.value = repo.verifyOtp(challenge.value!!, otp.value) != AuthResult.Success
        otp.value = ""
    }
}
