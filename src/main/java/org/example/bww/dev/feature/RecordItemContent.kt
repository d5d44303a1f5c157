/*
 * Renders one lazy-list card for the period record at a given index. The card shows, in order: its
 * date range, the date it was last updated, any logged symptom labels and an edit button. Every
 * date and label follows the bengali preference read from prefsState. Pressing the button passes a
 * route built from the record id to navigate.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

import org.example.bww.dev.R
import org.example.bww.dev.core.data.PeriodRecord
import org.example.bww.dev.core.data.UserPreferences
import org.example.bww.dev.core.design.Panel
import org.example.bww.dev.core.model.PeriodSymptomSet

internal class RecordItemContent(
    private val items: List<PeriodRecord>,
    private val prefsState: State<UserPreferences>,
    private val navigate: (String) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val record = items.get(index)
        Panel {
            // LocalDate.parse expects ISO text such as year-month-day and throws on anything else.
            // A null endDate shows the ongoing string instead of an end date.
            Text(
                stringResource(R.string.a07_recorded) +
                    ": " +
                    shortDate(LocalDate.parse(record.startDate), prefsState.value.bengali) +
                    " – " +
                    (
                        record.endDate?.let {
                            shortDate(
                                LocalDate.parse(it),
                                prefsState.value.bengali
                            )
                        }
                            ?: stringResource(R.string.a07_ongoing)
                        )
            )
            // updatedAt is read as epoch milliseconds and converted to a date in the device's
            // default zone. An update made near midnight can therefore show as a different day on
            // devices in different zones.
            val updatedAtText = stringResource(R.string.a07_updated) +
                ": " +
                shortDate(
                    Instant.ofEpochMilli(
                        record.updatedAt
                    ).atZone(
                        ZoneId.systemDefault()
                    ).toLocalDate(),
                    prefsState.value.bengali
                )
            Text(updatedAtText)
            // Each parsed symptom shows its bn or en label and is joined with a comma and space.
            // An empty set yields an empty string.
            val labels = PeriodSymptomSet.parse(
                record.symptoms
            ).joinToString(", ") { symptom ->
                if (prefsState.value.bengali) {
                    symptom.bn
                } else {
                    symptom.en
                }
            }
            // The symptoms line is left out entirely when no labels were produced.
            if (labels.isNotBlank()) {
                Text(
                    (if (prefsState.value.bengali) "লেখা লক্ষণ: " else "Logged symptoms: ") +
                        labels
                )
            }
            // The route is the fixed prefix followed by the record id. The height floor keeps the
            // button at least 48dp tall.
            OutlinedButton(
                onClick = {
                    navigate("period-edit/${record.id}")
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
            ) {
                Text(stringResource(R.string.a07_edit_period))
            }
        }
    }
}
