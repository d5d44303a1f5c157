/*
 * Removes a "legacy-self" reminder inside act; a failing step skips the steps after it and sets
 * the error flag.
 */
package org.example.bww.dev.feature

/** Cancels the scheduled reminder, then deletes the reminder row and its events. */
internal fun WellbeingViewModel.deleteReminder(id: String) = act {
    graph.scheduler.cancel(id)
    graph.database.ownerRecordsDao().deleteReminder("legacy-self", id)
    graph.database.ownerRecordsDao().deleteEvents("legacy-self", id)
}
