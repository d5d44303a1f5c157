/*
 * Holds one reminder as an immutable value; copy() yields changed versions, and equality compares
 * every field.
 */
package org.example.bww.dev.core.data

/**
 * Only id, kind and targetLocal are required; every other field falls back to the default shown.
 */
data class ReminderRecord(
    val id: String,
    val kind: Int,
    val targetLocal: String,
    val enabled: Boolean = true,
    val completed: Boolean = false,
    val notified: Boolean = false,
    val title: String = "",
    val recurrence: String = "ONCE",
    val weekdays: String = "",
    val zoneId: String = "DEVICE",
    val clockTime: String = "",
    val quietHours: Boolean = true,
    val revision: String = "legacy",
    val personId: String = "legacy-self"
)
