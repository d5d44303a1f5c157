/*
 * Clears all "legacy-self" periods; it suspends and throws to the caller, and the vault step runs
 * only if the row erase succeeds.
 */
package org.example.bww.dev.feature

/** Erases all period rows, then the matching private materials in the vault, and returns the
vault's result.
*/
internal suspend fun WellbeingViewModel.erasePeriods(): Int {
    graph.database.ownerRecordsDao().erasePeriods("legacy-self")
    return graph.selfSecretVault.eraseSelfType("PERIOD")
}
