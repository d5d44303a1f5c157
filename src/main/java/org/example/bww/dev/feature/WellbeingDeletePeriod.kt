/*
 * Removes one period for the fixed owner "legacy-self"; unlike act-based actions, it suspends and
 * lets failures reach the caller.
 */
package org.example.bww.dev.feature

/** Deletes the period row, then erases its private material from the vault and returns the vault's
 * result. */
internal suspend fun WellbeingViewModel.deletePeriod(id: String): Int {
    graph.database.ownerRecordsDao().deletePeriod("legacy-self", id)
    return graph.selfSecretVault.eraseSelf("PERIOD", id)
}
