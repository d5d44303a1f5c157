/*
 * Cancels the pending challenge in the repository, then resets phone, code, challenge and consent
 * so the form starts over.
 */
package org.example.bww.dev.feature

import androidx.compose.runtime.MutableState
import org.example.bww.dev.core.auth.AuthRepository

internal class AccountScreenCancelChallenge(
    private val repo: AuthRepository,
    private val phone: MutableState<String>,
    private val otp: MutableState<String>,
    private val challenge: MutableState<String?>,
    private val consent: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // The repository call finishes before any local field is reset.
        repo.cancelChallenge()
        phone.value = ""
        otp.value = ""
        challenge.value = null
        consent.value = false
    }
}
