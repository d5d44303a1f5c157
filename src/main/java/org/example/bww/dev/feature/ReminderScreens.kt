/*
 * Compose screens for listing reminders and editing one reminder draft, both reading from
 * WellbeingViewModel. AlertsScreen collects the prefs, reminders and event flows, draws one lazy
 * list, and keeps the id of a reminder waiting for delete confirmation; the dialog below the list
 * reads that id. ReminderEditor fills saveable draft fields from an existing record or from
 * defaults, works out the first occurrence again on every recomposition, and enables saving only
 * when that works. Saving hands the whole draft and the back callback to vm.putReminder.
 * reminderStatus turns the state from SafetyRules.reminderState into a label resource.
 */
package org.example.bww.dev.feature

import android.app.Activity
import android.app.TimePickerDialog
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.example.bww.dev.R
import org.example.bww.dev.core.data.ReminderRecord
import org.example.bww.dev.core.design.MatriShebaButton
import org.example.bww.dev.core.design.Panel
import org.example.bww.dev.core.model.ReminderDraftSupport
import org.example.bww.dev.core.model.ReminderRepeat
import org.example.bww.dev.core.model.ReminderState
import org.example.bww.dev.core.model.ReminderTimes
import org.example.bww.dev.core.model.SafetyRules
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.TextStyle
import java.util.Locale

@Composable
fun AlertsScreen(
    vm: WellbeingViewModel,
    add: () -> Unit,
    edit: (String) -> Unit,
    notifications: (Boolean) -> Unit,
    navigate: (String) -> Unit = {}
) {
    // Each flow is collected with lifecycle awareness, so collection pauses while the screen is
    // below STARTED and the last value is kept for the UI.
    val prefs by vm.prefs.collectAsStateWithLifecycle()
    val reminders by vm.reminders.collectAsStateWithLifecycle()
    val events by vm.reminderEvents.collectAsStateWithLifecycle()
    val prefsState = rememberUpdatedState(prefs)
    // exactAvailable and prefs.notifications are checked together twice below: once to show the
    // list-only notice and once to enable the test button.
    val exactAvailable = notificationAvailable()
    val context = LocalContext.current
    // Holds the id of the reminder whose delete is waiting for confirmation, and null when no
    // dialog is shown. It is saved so an open dialog survives a configuration change.
    var pendingDelete by rememberSaveable { mutableStateOf<String?>(null) }
    LazyColumn(
        Modifier.testTag("screen_alerts"),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item {
            BrandIntro(stringResource(R.string.a07_for_me), stringResource(R.string.ms_for_me_short), R.drawable.ms_scene_mindfulness)
            PlanCards(vm, navigate)
        }
        item {
            TextButton(onClick = vm::restorePlans, modifier = Modifier.heightIn(min = 48.dp)) {
                Text(namedString("a07_restore_plans"))
            }
        }
        item {
            SectionTitle(stringResource(R.string.a07_my_reminders))
            MatriShebaButton(
                onClick = add,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("add_reminder"),
            ) { Text(stringResource(R.string.add_reminder)) }
            if (reminders.isEmpty()) {
                BrandEmpty(R.drawable.ms_empty_no_reminders, stringResource(R.string.no_reminders))
            }
        }
        // Rows are keyed by reminder id so each row keeps its state when the list changes. Compose
        // lazy lists throw on duplicate keys, so ids must be unique. The row's delete action only
        // records the id, and deletion waits for the dialog.
        items(reminders, key = { it.id }) { item ->
            ReminderRow(item, exactAvailable, vm, edit) { pendingDelete = it }
        }
        item {
            Panel(Modifier, true) {
                SectionTitle(stringResource(R.string.a07_delivery))
                ChecklistRow(
                    stringResource(R.string.notifications),
                    prefs.notifications,
                    change = notifications,
                )
                // This condition is the exact opposite of the test button's enabled rule, so the
                // list-only notice appears whenever test notifications cannot be sent.
                if (!prefs.notifications || !exactAvailable) {
                    Text(
                        stringResource(R.string.list_only),
                    )
                }
                Text(
                    stringResource(R.string.a07_approximate),
                )
                Text(
                    stringResource(R.string.a07_neutral_preview),
                )
                // runCatching swallows a failure to start the settings activity, such as when no
                // handler exists. NEW_TASK is added because the context may not be an Activity.
                OutlinedButton(
                    onClick = {
                        runCatching {
                            context.startActivity(
                                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                ) { Text(stringResource(R.string.a07_notification_settings)) }
                // Schedules a real reminder one minute from now through the normal putReminder
                // path: null id creates a new record, kind is 2, and quietHours is false instead
                // of the editor's default of true.
                OutlinedButton(
                    onClick = {
                        val at = LocalDateTime.now().plusMinutes(1)
                        vm.putReminder(
                            null,
                            2,
                            at,
                            quietHours = false,
                        )
                    },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    enabled = prefs.notifications && exactAvailable,
                ) { Text(stringResource(R.string.a07_test_notification)) }
                Text(
                    stringResource(R.string.a07_test_notice),
                )
            }
        }
        // The history header is added only when there are events. Each event below is keyed by its
        // own id and shows its state and time, as AlertsEventItem draws it.
        if (events.isNotEmpty()) item { Text(stringResource(R.string.a07_history)) }
        items(events.size, key = { events[it].id }) { AlertsEventItem(events, prefsState)(this, it) }
    }
    // The dialog sits outside the LazyColumn so it overlays the whole screen. Confirm deletes the
    // stored id and then clears it, while dismissing or choosing Keep only clears it.
    if (pendingDelete != null) {
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(
                    onClick = { pendingDelete?.let { vm.deleteReminder(it) }; pendingDelete = null },
                    modifier = Modifier.testTag("confirm_delete_reminder"),
                ) { Text(stringResource(R.string.delete)) }
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.delete_reminder_title)) },
            text = { Text(stringResource(R.string.delete_reminder_body)) },
        )
    }
}

@Composable
fun ReminderEditor(
    vm: WellbeingViewModel,
    id: String?,
    activity: Activity,
    notifications: (Boolean) -> Unit,
    back: () -> Unit,
    recommendationId: String? = null
) {
    val prefs by vm.prefs.collectAsStateWithLifecycle()
    val reminders by vm.reminders.collectAsStateWithLifecycle()
    // existing is null both when creating (id null or "new") and when the id is not in the current
    // list.
    val existing = reminders.firstOrNull { it.id == id }
    // An id that is neither null nor "new" and matches no loaded reminder shows a no-results
    // message and returns before any draft state is created.
    if (id != null && id != "new" && existing == null) {
        Text(stringResource(R.string.no_results), Modifier.padding(20.dp))
        return
    }
    // The suggestion is looked up again only when the health prefs or recommendationId change, not
    // on every recomposition.
    val suggestion = remember(prefs.health, recommendationId) {
        ReminderDraftSupport.eligibleSuggestion(prefs.health, recommendationId)
    }
    // kind and title are keyed on recommendationId as well as id, so opening the editor from a
    // different recommendation resets them. The other fields reset only when id changes.
    var kind by rememberSaveable(id, recommendationId) {
        mutableIntStateOf(existing?.kind ?: 2)
    }
    var title by rememberSaveable(id, recommendationId) {
        // The title comes from the existing record, or else from the suggestion's title in the
        // current language cut to 100 characters, or else an empty string. This matches the
        // 100-character limit in the text field.
        mutableStateOf(existing?.title ?: suggestion?.title(prefs.bengali)?.take(100).orEmpty())
    }
    // Stored as an ISO string so it can be saved. The default is tomorrow at 09:00, which
    // LocalDateTime prints as "…T09:00" because zero seconds are left out.
    var local by rememberSaveable(id) {
        mutableStateOf(
            existing?.targetLocal
                ?: LocalDate.now().plusDays(1).atTime(9, 0).toString(),
        )
    }
    var repeat by rememberSaveable(id) {
        mutableStateOf(existing?.recurrence ?: "ONCE")
    }
    // Comma-separated ISO day numbers, where 1 is Monday and 7 is Sunday, for example "1,3,5". It
    // starts empty for a new reminder.
    var selectedDays by rememberSaveable(id) {
        mutableStateOf(existing?.weekdays ?: "")
    }
    var zone by rememberSaveable(id) {
        mutableStateOf(existing?.zoneId ?: "DEVICE")
    }
    var quiet by rememberSaveable(id) {
        mutableStateOf(existing?.quietHours ?: true)
    }
    val schedule = LocalDateTime.parse(local)
    // Splitting "" gives one empty piece, which toIntOrNull drops, so an empty string gives an
    // empty set.
    val dayValues = selectedDays.split(",").mapNotNull { it.toIntOrNull() }.toSet()
    // Any exception here becomes null: an unknown enum name from valueOf, a zone lookup failure,
    // or a failure in firstOccurrence. A null result disables Save and shows the error text at the
    // end of the form.
    val next = runCatching {
        ReminderDraftSupport.firstOccurrence(
            schedule,
            ReminderRepeat.valueOf(repeat),
            dayValues,
            ReminderTimes.zone(zone),
            Instant.now(),
        )
    }.getOrNull()
    val canSave = next != null
    val context = LocalContext.current
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp)
            .testTag("screen_reminder"),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        SectionTitle(
            stringResource(
                if (existing == null) R.string.add_reminder else R.string.edit_reminder,
            ),
        )
        if (recommendationId != null && suggestion != null) {
            Text(
                if (prefs.bengali) {
                    "\u098f\u0987 \u09aa\u09b0\u09be\u09ae\u09b0\u09cd\u09b6 \u09a5\u09c7\u0995\u09c7 \u09a8\u09bf\u099c\u09c7\u09b0 \u0995\u09be\u099c\u09c7\u09b0 \u09b8\u09cd\u09ae\u09b0\u09a3\u09bf\u0995\u09be \u09a4\u09c8\u09b0\u09bf \u0995\u09b0\u09c1\u09a8\u0964 \u09b8\u09ae\u09df \u0993 \u09a8\u09be\u09ae \u0986\u09aa\u09a8\u09bf \u09a0\u09bf\u0995 \u0995\u09b0\u09ac\u09c7\u09a8\u0964"
                } else {
                    "Create your own reminder from this suggestion. You choose the name and time."
                },
            )
            Text(
                suggestion.title(prefs.bengali),
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                suggestion.reason(prefs.bengali),
                style = MaterialTheme.typography.bodySmall,
            )
        } else if (recommendationId != null) {
            Text(
                if (prefs.bengali) {
                    "\u0986\u0997\u09c7\u09b0 \u09aa\u09b0\u09be\u09ae\u09b0\u09cd\u09b6\u099f\u09bf \u098f\u0996\u09a8 \u0986\u09b0 \u09aa\u09cd\u09b0\u09af\u09cb\u099c\u09cd\u09af \u09a8\u09df\u0964 \u099a\u09be\u0987\u09b2\u09c7 \u09a8\u09bf\u099c\u09c7\u09b0 \u0995\u09be\u099c\u09c7\u09b0 \u09b0\u09bf\u09ae\u09be\u0987\u09a8\u09cd\u09a1\u09be\u09b0 \u09a4\u09c8\u09b0\u09bf \u0995\u09b0\u09c1\u09a8\u0964"
                } else {
                    "This suggestion is no longer applicable. You can still create a personal reminder."
                },
            )
        }
        OutlinedTextField(
            title,
            { title = it.take(100) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.a07_reminder_title)) },
            singleLine = true,
        )
        // The six kinds 0 to 5 are offered as strings, and the selected key is turned back into an
        // Int.
        SelectControl(
            stringResource(R.string.reminder_kind),
            namedString("a07_kind_$kind"),
            (0..5).map { it.toString() to namedString("a07_kind_$it") },
        ) { kind = it.toInt() }
        Text(stringResource(R.string.reminder_nonclinical))
        // Changing the date keeps the current time of day, so 10:30 on one date stays 10:30 on the
        // new date.
        DateChoice(
            stringResource(R.string.reminder_date),
            schedule.toLocalDate(),
        ) { local = it.atTime(schedule.toLocalTime()).toString() }
        // The native 24-hour picker starts at the draft's time. Seconds and nanoseconds are set to
        // zero so the stored string stays in the short "HH:mm" form.
        OutlinedButton(
            onClick = {
                TimePickerDialog(
                    context,
                    { _, hour, minute ->
                        local = schedule.withHour(hour).withMinute(minute)
                            .withSecond(0).withNano(0).toString()
                    },
                    schedule.hour,
                    schedule.minute,
                    true,
                ).show()
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        ) { Text(formatLocal(schedule, prefs.bengali)) }
        // repeat stores the enum name. Both the label and the options use its lowercased name as
        // part of the a07 string key.
        SelectControl(
            stringResource(R.string.a07_repeat),
            namedString("a07_repeat_${repeat.lowercase(Locale.ROOT)}"),
            ReminderRepeat.entries.map { it.name to namedString("a07_repeat_${it.name.lowercase(Locale.ROOT)}") },
        ) { repeat = it }
        // Each checkbox adds or removes its day and writes back a sorted string. For example,
        // ticking Wednesday with {1,5} gives "1,3,5". The day set is kept and still passed on save
        // when another repeat mode is chosen.
        if (repeat == "WEEKDAYS") {
            Text(stringResource(R.string.a07_choose_days))
            DayOfWeek.values().forEach { day ->
                ChecklistRow(
                    day.getDisplayName(TextStyle.FULL, Locale(if (prefs.bengali) "bn" else "en")),
                    day.value in dayValues,
                    change = { checked ->
                        val adjusted = if (checked) dayValues + day.value else dayValues - day.value
                        selectedDays = adjusted.sorted().joinToString(",")
                    },
                )
            }
        }
        // Only DEVICE and Asia/Dhaka are offered. A stored record with any other zone id shows
        // that raw id as the current value.
        SelectControl(
            stringResource(R.string.a07_zone),
            if (zone == "DEVICE") stringResource(R.string.a07_zone_device) else zone,
            listOf(
                "DEVICE" to stringResource(R.string.a07_zone_device),
                "Asia/Dhaka" to stringResource(R.string.a07_zone_dhaka),
            ),
        ) { zone = it }
        ChecklistRow(
            stringResource(R.string.a07_quiet),
            quiet,
            change = { quiet = it },
        )
        // Uses the same notifications callback as the list screen, so switching it here changes
        // the shared preference.
        ChecklistRow(
            stringResource(R.string.notifications),
            prefs.notifications,
            change = notifications,
        )
        // next is the occurrence computed above, so this preview and canSave always agree.
        if (next != null) {
            Text(
                (if (prefs.bengali) "\u09aa\u09cd\u09b0\u09a5\u09ae \u09b8\u09cd\u09ae\u09b0\u09a3\u09bf\u0995\u09be\u09b0 \u0986\u09a8\u09c1\u09ae\u09be\u09a8\u09bf\u0995 \u09b8\u09ae\u09df: "
                    else "First approximate reminder: ") + formatLocal(next, prefs.bengali),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Text(
            stringResource(R.string.a07_approximate),
        )
        Text(
            stringResource(R.string.a07_neutral_preview),
        )
        if (!canSave) {
            Text(
                if (prefs.bengali) "\u09ad\u09ac\u09bf\u09b7\u09cd\u09af\u09a4\u09c7\u09b0 \u09ac\u09c8\u09a7 \u09a6\u09bf\u09a8 \u0993 \u09b8\u09ae\u09df \u09ac\u09be\u099b\u09c1\u09a8\u0964"
                    else "Choose a valid future day and time.",
                color = MaterialTheme.colorScheme.error,
            )
        }
        // The parsed schedule is sent, not the raw string. The existing id updates a record, and
        // null creates one. back is passed to putReminder rather than called here.
        MatriShebaButton(
            onClick = {
                vm.putReminder(
                    existing?.id,
                    kind,
                    schedule,
                    title,
                    ReminderRepeat.valueOf(repeat),
                    dayValues,
                    zone,
                    quiet,
                    back,
                )
            },
            enabled = canSave,
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                .testTag("save_reminder"),
        ) { Text(stringResource(R.string.save) + " - " + stringResource(R.string.not_a_prescription)) }
        // Leaves without saving, and the draft is dropped.
        OutlinedButton(back, Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
            Text(stringResource(R.string.cancel))
        }
    }
}

/**
 * Asks SafetyRules for the state at the given reference time, using the record's target time and
 * its enabled, completed and notified flags. The when is an expression, so every ReminderState
 * must map to a label for this to compile.
 */
internal fun reminderStatus(item: ReminderRecord, reference: LocalDateTime): Int = when (
    SafetyRules.reminderState(
        item.targetLocal,
        item.enabled,
        item.completed,
        item.notified,
        reference,
    )
) {
    ReminderState.UPCOMING -> R.string.upcoming
    ReminderState.PAST_DUE -> R.string.past_due
    ReminderState.MISSED -> R.string.missed
    ReminderState.COMPLETED -> R.string.completed
    ReminderState.DISABLED -> R.string.disabled_state
}
