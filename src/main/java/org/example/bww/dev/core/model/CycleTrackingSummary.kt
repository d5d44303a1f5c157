/*
 * Holds period and interval counts, shortest and longest cycle and bleeding lengths in days, and
 * whether an unclosed record exists.
 */
package org.example.bww.dev.core.model

data class CycleTrackingSummary(
    val completedPeriodCount: Int,
    val cycleIntervalCount: Int,
    val shortestCycleDays: Long?,
    val longestCycleDays: Long?,
    val shortestBleedingDays: Long?,
    val longestBleedingDays: Long?,
    val hasUnclosedRecord: Boolean
)
