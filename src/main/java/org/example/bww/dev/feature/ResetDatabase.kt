/*
 * Wipes stored data: the whole learning, checklist and delivery tables, the reminders, periods,
 * events, consents and audits kept under owner "legacy-self", and the self secret vault.
 */
package org.example.bww.dev.feature

internal suspend fun WellbeingViewModel.resetDatabase() {
    graph.database.dao().clearLearning()
    graph.database.dao().clearChecklist()
    graph.database.ownerRecordsDao().eraseReminders("legacy-self")
    graph.database.dao().clearDelivery()
    graph.database.ownerRecordsDao().erasePeriods("legacy-self")
    graph.database.ownerRecordsDao().eraseEvents("legacy-self")
    graph.selfSecretVault.eraseAllSelf()
    graph.database.personRegistryDao().eraseConsentsForPerson("legacy-self")
    graph.database.personRegistryDao().eraseAuditsForPerson("legacy-self")
}
