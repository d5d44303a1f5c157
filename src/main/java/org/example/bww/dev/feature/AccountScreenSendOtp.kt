/*
 * Requests a one-time code for the entered phone number. A challenge result stores its id and
 * clears the phone field, and any other result raises the error flag.
 */
package org.example.bww.dev.feature

import androidx.compose.runtime.MutableState
import org.example.bww.dev.core.auth.AuthRepository
import org.example.bww.dev.core.auth.AuthResult
import org.example.bww.dev.core.model.ProfileRules

internal class AccountScreenSendOtp(
    private val repo: AuthRepository,
    private val phone: MutableState<String>,
    private val challenge: MutableState<String?>,
    private val error: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // When bangladeshPhone returns null, an empty string is sent in its place.
        when (val result = repo.sendOtp(ProfileRules.bangladeshPhone(phone.value) ?: "")) {
            is AuthResult.Challenge -> {
                challenge.value = result.opaqueId
                phone.value = ""
            }
            else -> error.value = true
        }
    }
}
