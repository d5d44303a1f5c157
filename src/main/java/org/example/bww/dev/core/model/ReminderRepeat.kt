/*
 * Lists how a reminder repeats: once, every day, or on chosen weekdays.
 */
package org.example.bww.dev.core.model

enum class ReminderRepeat { ONCE, DAILY, WEEKDAYS }
