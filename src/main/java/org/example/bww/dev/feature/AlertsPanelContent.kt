/*
 * Renders one reminder's details and controls inside a column: title, local target time,
 * recurrence, zone, status, and a warning when the reminder cannot reach the phone. Most buttons
 * hand the record straight to the view model. Edit passes only the id to the caller's callback,
 * and delete just writes the id into deleteIdDelegate, leaving the actual removal to whoever
 * observes that state. Preferences are read from prefsDelegate on each recomposition, so changes
 * to language or notifications show up without new arguments.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.time.LocalDateTime
import java.util.Locale
import org.example.bww.dev.R
import org.example.bww.dev.core.data.ReminderRecord
import org.example.bww.dev.core.data.UserPreferences
import org.example.bww.dev.core.model.ReminderTimes

/** Body of the panel shown for one reminder on the alerts screen. */
@Composable
internal fun ColumnScope.AlertsPanelContent(
    record: ReminderRecord,
    available: Boolean,
    vm: WellbeingViewModel,
    edit: (String) -> Unit,
    deleteIdDelegate: MutableState<String?>,
    prefsDelegate: State<UserPreferences>,
) {
    // Blank titles fall back to a per-kind string resource, so kind K looks up a07_kind_K.
    SectionTitle(
        record.title.ifBlank { namedString("a07_kind_${record.kind}") }
    )
    // targetLocal must be ISO local date-time text, or parse throws.
    Text(
        formatLocal(
            LocalDateTime.parse(record.targetLocal),
            prefsDelegate.value.bengali
        )
    )
    // Locale.ROOT keeps the resource key stable under locales such as Turkish, where default
    // lowercasing changes the letter i.
    Text(
        namedString("a07_repeat_${record.recurrence.lowercase(Locale.ROOT)}")
    )
    // DEVICE is a sentinel shown as a localized label; any other zone id appears as stored.
    Text(
        if (record.zoneId == "DEVICE") stringResource(R.string.a07_zone_device) else record.zoneId
    )
    // Now is taken in the reminder's own zone, so the status is judged against its target time.
    Text(
        stringResource(
            reminderStatus(
                record,
                LocalDateTime.now(ReminderTimes.zone(record.zoneId))
            )
        )
    )
    if (record.notified) {
        Text(stringResource(R.string.a07_posted))
    }
    // Pending reminder that cannot be posted to the phone: warn that it only stays in the list.
    if (record.enabled && !record.completed && !record.notified && (!prefsDelegate.value.notifications || !available)
    ) {
        // Shows the escaped literal when the bengali preference is set and the English text
        // otherwise, both in the error colour.
        Text(
            text = if (prefsDelegate.value.bengali) "\u09ab\u09cb\u09a8\u09c7 \u09a8\u09cb\u099f\u09bf\u09ab\u09bf\u0995\u09c7\u09b6\u09a8 \u09ac\u09a8\u09cd\u09a7\u2014\u09b6\u09c1\u09a7\u09c1 \u09a4\u09be\u09b2\u09bf\u0995\u09be\u09df \u09a5\u09be\u0995\u09ac\u09c7\u0964" else "Phone notifications are off\u2014list only.",
            color = MaterialTheme.colorScheme.error,
        )
    }
    ChecklistRow(
        stringResource(R.string.enable), record.enabled
    ) { v -> vm.reminderEnabled(record, v) }
    OutlinedButton(
        onClick = { edit(record.id) },
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("edit_${record.id}"),
    ) {
        Text(stringResource(R.string.edit_reminder))
    }
    OutlinedButton(
        onClick = { vm.snoozeReminder(record) },
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
    ) {
        Text(stringResource(R.string.a07_snooze))
    }
    OutlinedButton(
        onClick = { vm.skipReminder(record) },
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
    ) {
        Text(stringResource(R.string.skip))
    }
    // The label flips with completed, but the click always goes to reminderDone.
    OutlinedButton(
        onClick = { vm.reminderDone(record) },
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("done_${record.id}"),
    ) {
        Text(
            stringResource(
                if (record.completed) R.string.mark_incomplete else R.string.done
            )
        )
    }
    // Only records which id is pending deletion; nothing is removed here.
    TextButton(
        onClick = { deleteIdDelegate.value = record.id },
        modifier = Modifier.heightIn(min = 48.dp).testTag("delete_${record.id}"),
    ) {
        Text(stringResource(R.string.delete))
    }
}
