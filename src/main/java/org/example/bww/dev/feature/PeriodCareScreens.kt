/*
 * Period tracking. PeriodCareScreen shows a month or week of days marked recorded or estimated,
 * the tracking and estimate switches, the history cards with edit and delete, and erasing every
 * cycle. PeriodEditor logs or edits one period: start, end or ongoing, flow, pain 0 to 10,
 * symptoms and notes. Saving goes through PutPeriodAction, which refuses what its checks reject
 * (and anything while tracking is off); a refusal shows as the shell's error message.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.LocalDate
import java.time.YearMonth
import java.util.UUID
import org.example.bww.dev.R
import org.example.bww.dev.core.data.PeriodRecord
import org.example.bww.dev.core.design.MatriShebaButton
import org.example.bww.dev.core.design.Panel
import org.example.bww.dev.core.model.CycleEstimator
import org.example.bww.dev.core.model.ObservedPeriod
import org.example.bww.dev.core.model.PeriodSymptom
import org.example.bww.dev.core.model.PeriodSymptomSet
import org.example.bww.dev.core.model.PeriodTracking
import org.example.bww.dev.feature.ComposableSingletonsPeriodCareScreens as Labels

/**
 * Reads the preferences and the owner's period records as lifecycle-aware state, turns the records
 * into ObservedPeriod values for CycleEstimator, and lays out the switches, day grid, history and
 * links in one LazyColumn. The delete and erase dialogs are drawn after the list and are driven by
 * rememberSaveable flags, so an open dialog survives rotation.
 */
@Composable
fun PeriodCareScreen(model: WellbeingViewModel, onOpen: (String) -> Unit) {
    val prefs = model.prefs.collectAsStateWithLifecycle()
    // The DAO flow is created inside remember, so the same query flow is collected on every
    // recomposition instead of a new one each time; the list is empty until the first emission
    // arrives.
    val records by remember { model.graph.database.ownerRecordsDao().periods("legacy-self") }.collectAsStateWithLifecycle(emptyList())
    val health = prefs.value.health
    val today = LocalDate.now()
    // A record whose start or end does not parse as an ISO date is dropped by runCatching and
    // mapNotNull instead of failing the screen. A null endDate stays null, the same null the
    // editor uses for an ongoing period.
    val observed = records.mapNotNull { r -> runCatching { ObservedPeriod(r.id, LocalDate.parse(r.startDate), r.endDate?.let(LocalDate::parse)) }.getOrNull() }
    // window can be null, and the estimate line below then shows the no-estimate text instead of a
    // date range.
    val window = CycleEstimator.estimate(observed, health, today)
    var week by rememberSaveable { mutableStateOf(false) }
    var shift by rememberSaveable { mutableStateOf(0L) }
    // In week view the first day is Monday, because dayOfWeek.value runs from 1 for Monday to 7
    // for Sunday. On a Thursday (4), going back 3 days gives Monday, and a shift of -1 moves to
    // the Monday before. Month view takes PeriodTracking.monthGrid for the shifted month and drops
    // its null entries.
    val days = if (week) today.minusDays(today.dayOfWeek.value - 1L).plusWeeks(shift).let { start -> List(7) { start.plusDays(it.toLong()) } }
    else PeriodTracking.monthGrid(YearMonth.from(today).plusMonths(shift)).filterNotNull()
    var deleteId by rememberSaveable { mutableStateOf<String?>(null) }
    var erase by rememberSaveable { mutableStateOf(false) }
    LazyColumn(Modifier.testTag("screen_period"), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item(content = Labels.calendarIntro)
        item {
            Panel {
                // The tracking switch writes only cycleEnabled, through model.health and a copy of
                // the health settings.
                ChecklistRow(stringResource(R.string.a07_tracking), health.cycleEnabled, Modifier.testTag("period_tracking")) { v -> model.health { it.copy(cycleEnabled = v) } }
                // The estimates switch shows as on only when estimatesEnabled and
                // cycleHistoryConfirmed are both true. Setting it writes the same value to both
                // flags, so turning it on also marks the history as confirmed.
                ChecklistRow(stringResource(R.string.a07_estimates), health.estimatesEnabled && health.cycleHistoryConfirmed, Modifier.testTag("period_estimates")) { v -> model.health { it.copy(estimatesEnabled = v, cycleHistoryConfirmed = v) } }
                Text(stringResource(R.string.a07_estimates_note))
                // Both ends of the window go through shortDate with the Bengali preference, for
                // example "Estimated: from – through".
                Text(window?.let { "${stringResource(R.string.a07_estimated)}: ${shortDate(it.from, prefs.value.bengali)} – ${shortDate(it.through, prefs.value.bengali)}" } ?: stringResource(R.string.a07_no_estimate), Modifier.testTag("period_estimate"))
            }
        }
        item {
            // The button is disabled while tracking is off. The route ends in new, the same id
            // that PeriodEditor treats as a fresh record.
            MatriShebaButton({ onOpen("period-edit/new") }, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("log_period"), enabled = health.cycleEnabled, content = Labels.logPeriodButtonText)
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Switching views resets shift to 0. Otherwise a shift counted in months would be
                // read as weeks, or the other way round, and the view would open far from today.
                TextButton({ week = !week; shift = 0 }, Modifier.heightIn(min = 48.dp).testTag("period_view")) { Text(stringResource(if (week) R.string.a07_month_view else R.string.a07_week_view)) }
                TextButton({ shift-- }, Modifier.heightIn(min = 48.dp).testTag("period_previous")) { Text(stringResource(if (week) R.string.a07_week_previous else R.string.a07_month_previous)) }
                TextButton({ shift++ }, Modifier.heightIn(min = 48.dp).testTag("period_next")) { Text(stringResource(if (week) R.string.a07_week_next else R.string.a07_month_next)) }
            }
        }
        // Each day gets one item. DatesItemContent builds the item's content from the days, the
        // observed periods and the window, and is called with the item scope and index.
        items(days.size) { DatesItemContent(days, observed, window, prefs)(this, it) }
        item { SectionTitle(stringResource(R.string.a07_history)) }
        if (records.isEmpty()) item { Text(stringResource(R.string.a07_no_periods)) }
        // History rows are keyed by record id, so ids must be unique. The delete button only
        // records the id, and nothing is removed until the dialog is confirmed.
        items(records.size, key = { records[it].id }) {
            RecordItemContent(records, prefs, onOpen)(this, it)
            TextButton({ deleteId = records[it].id }, Modifier.heightIn(min = 48.dp).testTag("delete_period_${records[it].id}"), content = Labels.deleteRecordButtonText)
        }
        item(content = Labels.medicalHelpNotice)
        item {
            OutlinedButton({ onOpen("alerts") }, Modifier.fillMaxWidth().heightIn(min = 48.dp), content = Labels.myRemindersButtonText)
            OutlinedButton({ onOpen("hygiene") }, Modifier.fillMaxWidth().heightIn(min = 48.dp), content = Labels.hygieneButtonText)
            // The erase-all button appears only when at least one record exists.
            if (records.isNotEmpty()) TextButton({ erase = true }, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("erase_cycles"), content = Labels.eraseCyclesButtonText)
        }
    }
    // On confirm, deleteId is cleared before model.act runs the deletion, so the dialog closes at
    // once. The id deleted is the one captured when the row's button was tapped.
    deleteId?.let { id ->
        AlertDialog(
            { deleteId = null },
            { TextButton({ deleteId = null; model.act { model.deletePeriod(id) } }, Modifier.testTag("confirm_delete_period"), content = Labels.deleteRecordDialogButtonText) },
            dismissButton = { TextButton({ deleteId = null }, content = Labels.cancelRecordDialogButtonText) },
            title = Labels.deleteRecordText,
        )
    }
    // Erasing follows the same order as deleting: the flag is cleared first, then model.act runs
    // erasePeriods. Dismissing or cancelling only clears the flag.
    if (erase) AlertDialog(
        { erase = false },
        { TextButton({ erase = false; model.act { model.erasePeriods() } }, Modifier.testTag("confirm_erase_cycles"), content = Labels.deleteCycleButtonText) },
        dismissButton = { TextButton({ erase = false }, content = Labels.cancelCycleButtonText) },
        title = Labels.eraseCyclesText,
        text = Labels.eraseCyclesNoteText,
    )
}

/**
 * Edits one period record. For an existing id the fields are filled once from the DAO before the
 * form appears. For "new" the form starts on today as an ongoing period with blank flow, pain,
 * symptoms and notes. Dates are kept as ISO strings so they can be saved across recreation.
 */
@Composable
fun PeriodEditor(model: WellbeingViewModel, id: String, onBack: () -> Unit) {
    val prefs by model.prefs.collectAsStateWithLifecycle()
    // loaded starts true for "new", so a fresh form renders without waiting for a read. For any
    // other id it stays false until the LaunchedEffect below finishes.
    var loaded by remember(id) { mutableStateOf(id == "new") }
    var start by rememberSaveable(id) { mutableStateOf(LocalDate.now().toString()) }
    var end by rememberSaveable(id) { mutableStateOf<String?>(null) }
    var flow by rememberSaveable(id) { mutableStateOf("") }
    var pain by rememberSaveable(id) { mutableStateOf("") }
    var symptoms by rememberSaveable(id) { mutableStateOf("") }
    var notes by rememberSaveable(id) { mutableStateOf("") }
    // The effect is keyed on id, so it runs again when the id changes. If the DAO finds no record,
    // the defaults stay and loaded still becomes true. A null pain becomes an empty string.
    LaunchedEffect(id) {
        if (id == "new") return@LaunchedEffect
        model.graph.database.ownerRecordsDao().period("legacy-self", id)?.let { r ->
            start = r.startDate; end = r.endDate; flow = r.flow; pain = r.pain?.toString().orEmpty(); symptoms = r.symptoms; notes = r.notes
        }
        loaded = true
    }
    // Returning early keeps the form from showing defaults that the load would replace a moment
    // later.
    if (!loaded) return
    val bn = prefs.bengali
    LazyColumn(Modifier.testTag("screen_period_edit"), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { SectionTitle(stringResource(if (id == "new") R.string.a07_log_period else R.string.a07_edit_period)) }
        // The start picker is capped at today and has no lower bound.
        item { DateChoice(stringResource(R.string.a07_period_start), LocalDate.parse(start), max = LocalDate.now()) { start = it.toString() } }
        item {
            // Turning ongoing off sets end to the start date, so the end picker opens on the start
            // day. Turning it on sets end back to null. The end picker is capped at today and has
            // no lower bound.
            ChecklistRow(stringResource(R.string.a07_ongoing), end == null, Modifier.testTag("period_ongoing")) { end = if (it) null else start }
            end?.let { e -> DateChoice(stringResource(R.string.a07_period_end), LocalDate.parse(e), max = LocalDate.now()) { end = it.toString() } }
            Text(stringResource(R.string.a07_dates_limit))
        }
        item {
            // A blank flow shows the unanswered label. Otherwise the resource name is built from
            // the lowercase value, so "MEDIUM" becomes a07_flow_medium. The options store
            // uppercase keys, with the blank key first.
            SelectControl(stringResource(R.string.a07_flow), namedString(if (flow.isBlank()) "a07_flow_unanswered" else "a07_flow_${flow.lowercase()}"),
                listOf("" to namedString("a07_flow_unanswered")) + listOf("LIGHT", "MEDIUM", "HEAVY").map { it to namedString("a07_flow_${it.lowercase()}") }) { flow = it }
        }
        item {
            // Only digits are kept, at most two, so "1a2" becomes "12" and the field holds a value
            // from 0 to 99 or nothing. At save, toIntOrNull turns a blank field into a null pain.
            OutlinedTextField(pain, { pain = it.filter(Char::isDigit).take(2) }, Modifier.fillMaxWidth().testTag("period_pain"), label = Labels.painText, singleLine = true)
        }
        item {
            // Symptoms are held as one encoded string. Each toggle parses it, adds or removes the
            // symptom, and encodes it again. The label language follows the Bengali preference.
            val chosen = PeriodSymptomSet.parse(symptoms)
            PeriodSymptom.entries.forEach { s ->
                ChecklistRow(if (bn) s.bn else s.en, s in chosen, Modifier.testTag("symptom_${s.name}")) { on -> symptoms = PeriodSymptomSet.encode(if (on) chosen + s else chosen - s) }
            }
        }
        item {
            // The supporting text shows the current length against 300.
            OutlinedTextField(notes, { notes = it }, Modifier.fillMaxWidth().testTag("period_notes"), label = Labels.notesText, supportingText = { Text("${notes.length} / 300") })
        }
        item {
            MatriShebaButton({
                // A new record gets a random UUID, and an edited one keeps its id. The last-change
                // time is the current epoch milliseconds.
                val record = PeriodRecord(if (id == "new") UUID.randomUUID().toString() else id, start, end, flow, pain.toIntOrNull(), notes, System.currentTimeMillis(), symptoms = symptoms)
                // PutPeriodAction is built with the record, the view model and onBack, and is
                // invoked inside model.act.
                model.act { PutPeriodAction(record, model, onBack)() }
            }, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("save_period"), content = Labels.saveChangesButtonText)
            // The date-rule note is always shown under the button, not only after a refused save.
            Text(stringResource(R.string.a07_period_invalid))
        }
    }
}
