/*
 * Renders one lazy-list row for the date at a given index, as a short date plus an optional status
 * suffix. The suffix and text style come from the logged entries, the optional cycle window and
 * the current preferences. Because prefsState.value is read during composition, a change to the
 * preferences recomposes the row.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource

import java.time.LocalDate

import org.example.bww.dev.R
import org.example.bww.dev.core.model.ObservedPeriod
import org.example.bww.dev.core.data.UserPreferences
import org.example.bww.dev.core.model.CycleWindow
import org.example.bww.dev.core.model.PeriodTracking

internal class DatesItemContent(
    private val items: List<LocalDate>,
    private val entries: List<ObservedPeriod>,
    private val window: CycleWindow?,
    private val prefsState: State<UserPreferences>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val date = items.get(index)
        val recorded = PeriodTracking.isObservedDay(date, entries)
        // Estimated is false whenever the day is recorded, so a recorded day never gets both
        // labels. The window bounds are inclusive: a date equal to window.through is still
        // estimated. With a null window, nothing is ever estimated.
        val estimated = !recorded &&
            window != null &&
            date >= window.from &&
            date <= window.through
        // Recorded days get the larger titleMedium style. Estimated and unmarked days share
        // bodyMedium.
        Text(
            text = shortDate(
                date,
                prefsState.value.bengali
            ) + when {
                recorded -> " · " + stringResource(R.string.a07_recorded)
                estimated -> " · " + stringResource(R.string.a07_estimated)
                else -> ""
            },
            style = if (recorded) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyMedium
        )
    }
}
