/*
 * When the effect leaves composition, clears the phone and code fields so the entered values do
 * not persist.
 */
package org.example.bww.dev.feature

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class AccountScreenOnDispose(
    private val phone: MutableState<String>,
    private val otp: MutableState<String>,
) : DisposableEffectResult {
    override fun dispose() {
        phone.value = ""
        otp.value = ""
    }
}
