/*
 * Records one thing that happened to a reminder occurrence (posted, blocked, skipped, done,
 * reopened) at atEpoch milliseconds.
 */
package org.example.bww.dev.core.data

data class ReminderEvent(
    val id: String,
    val reminderId: String,
    val occurrence: String,
    val state: String,
    val atEpoch: Long,
    val personId: String = "legacy-self",
)
