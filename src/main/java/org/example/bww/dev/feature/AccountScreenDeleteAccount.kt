/*
 * Deletes the account through the repository and sets the error flag to whether the result differs
 * from Success, so success clears an earlier error.
 */
package org.example.bww.dev.feature

import androidx.compose.runtime.MutableState
import org.example.bww.dev.core.auth.AuthRepository
import org.example.bww.dev.core.auth.AuthResult

internal class AccountScreenDeleteAccount(
    private val repo: AuthRepository,
    private val error: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        error.value = repo.deleteAccount() != AuthResult.Success
    }
}
