/*
 * Records one observed period by id and start date; end may be null.
 */
package org.example.bww.dev.core.model

import java.time.LocalDate

data class ObservedPeriod(val id: String, val start: LocalDate, val end: LocalDate?)
