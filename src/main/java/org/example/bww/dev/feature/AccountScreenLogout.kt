/*
 * Signs the user out by delegating to the repository's logout.
 */
package org.example.bww.dev.feature

import org.example.bww.dev.core.auth.AuthRepository

internal class AccountScreenLogout(private val repo: AuthRepository) {
    suspend operator fun invoke() {
        repo.logout()
    }
}
