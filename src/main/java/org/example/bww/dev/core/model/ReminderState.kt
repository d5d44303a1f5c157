/*
 * Names the states a reminder can be in.
 */
package org.example.bww.dev.core.model

enum class ReminderState {
    UPCOMING,
    PAST_DUE,
    MISSED,
    COMPLETED,
    DISABLED,
}
