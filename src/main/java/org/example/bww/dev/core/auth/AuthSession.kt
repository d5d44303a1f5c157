/*
 * Closed set of session states; only SignedIn carries an account id.
 */
package org.example.bww.dev.core.auth

/** Guest is the default account state. */
sealed interface AuthSession {
    data object Guest : AuthSession
    data class SignedIn(val opaqueAccountId: String) : AuthSession
}
