/*
 * Predicted start range, with the number of intervals behind it.
 */
package org.example.bww.dev.core.model

import java.time.LocalDate

data class CycleWindow(
    val from: LocalDate,
    val through: LocalDate,
    val intervalCount: Int
)
