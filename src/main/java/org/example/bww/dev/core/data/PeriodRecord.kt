/*
 * Holds one recorded period as an immutable value: dates are ISO text, endDate is null while the
 * period is ongoing, pain is 0 to 10 or null, and symptoms is a PeriodSymptomSet string.
 */
package org.example.bww.dev.core.data

data class PeriodRecord(
    val id: String,
    val startDate: String,
    val endDate: String?,
    val flow: String,
    val pain: Int?,
    val notes: String,
    val updatedAt: Long,
    val personId: String = "legacy-self",
    val symptoms: String = "",
)
