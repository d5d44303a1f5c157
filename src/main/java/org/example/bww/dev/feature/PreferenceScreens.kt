/*
 * Renders the settings area: a profile menu that hands string routes to navigate, a stage picker,
 * a cascading division, district and upazila area picker, and fixed privacy and about pages. Each
 * screen reads the view model's prefs flow with collectAsStateWithLifecycle, so a change made
 * through a vm call (language, toggle, theme, stage, area, reset) comes back through prefs and
 * recomposes the screen. SelectControl is the shared picker: a button shows the current label,
 * opens a dialog of keyed options and reports the chosen key to its caller. Dialog flags and
 * in-progress area choices live in rememberSaveable state, so they survive recreation but are
 * saved only when the matching vm call runs.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.example.bww.dev.R
import org.example.bww.dev.core.design.Heading
import org.example.bww.dev.core.design.MatriShebaButton
import org.example.bww.dev.core.design.Panel
import org.example.bww.dev.core.model.Stage

/** Labelled button that opens a dialog listing [options] as (key, label) pairs. */
@Composable
fun SelectControl(
    label: String,
    value: String,
    options: List<Pair<String, String>>,
    change: (String) -> Unit,
) {
    // Saveable, so an open option dialog is shown again after the activity is recreated.
    var open by rememberSaveable { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text(label, style = MaterialTheme.typography.titleMedium)
        // An empty options list disables the button, so the dialog can never open with nothing to
        // choose.
        OutlinedButton(
            onClick = { open = true },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            enabled = options.isNotEmpty(),
        ) { Text(value) }
    }
    if (open) {
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = { TextButton(onClick = { open = false }) { Text("Close") } },
            title = { Text(label) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // Only the key of each pair reaches change, and the label is for display only.
                    // For example, the pair "DARK" to dark reports "DARK".
                    for ((key, text) in options) {
                        // A pick reports the key and then closes the dialog. Close and an outside
                        // tap only close it and never call change.
                        TextButton(
                            onClick = {
                                change(key)
                                open = false
                            },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        ) { Text(text) }
                    }
                }
            },
        )
    }
}

@Composable
fun MeScreen(
    vm: WellbeingViewModel,
    navigate: (String) -> Unit,
    notifications: (Boolean) -> Unit,
    tour: () -> Unit,
) {
    val prefs by vm.prefs.collectAsStateWithLifecycle()
    val learning by vm.learning.collectAsStateWithLifecycle()
    // The stage is stored as a string. valueOf throws on a blank or unknown name, and runCatching
    // turns that into null, which shows the stage_none label instead of crashing.
    val stage = runCatching { Stage.valueOf(prefs.stage) }.getOrNull()
    // This flag only shows the confirmation dialog. Nothing is removed until OK is pressed.
    var reset by rememberSaveable { mutableStateOf(false) }

    LazyColumn(
        modifier = Modifier.testTag("screen_me"),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { Heading(stringResource(R.string.app_name)) }
        item {
            PreferenceLink(
                stringResource(R.string.full_profile),
                stringResource(R.string.optional_private),
                "full_profile",
            ) { navigate("profile") }
        }
        item { PreferenceLink(stringResource(R.string.profile_photo), stringResource(R.string.display_name), "profile_details") { navigate("profile-details") } }
        // Both counts come from the learning list, and an entry can count in each. With 3
        // completed and 2 saved entries, your_progress is formatted with 3 and 2.
        item {
            SectionTitle(stringResource(R.string.my_learning))
            Text(
                stringResource(
                    R.string.your_progress,
                    learning.count { it.completed },
                    learning.count { it.saved },
                ),
            )
        }
        item { PreferenceLink(stringResource(R.string.saved_only), null, "saved_lessons") { navigate("saved") } }
        item { PreferenceLink(stringResource(R.string.journey), null, "my_journey") { navigate("journey") } }
        // This label switches on prefs.bengali directly instead of going through a string
        // resource, so it follows the app's language preference.
        item {
            PreferenceLink(
                if (prefs.bengali) "\u099c\u09c0\u09ac\u09a8\u09aa\u09b0\u09cd\u09af\u09be\u09df \u0985\u09a8\u09c1\u09af\u09be\u09df\u09c0 \u09b8\u09b9\u09be\u09df\u09bf\u0995\u09be" else "Life-stage guides",
                null,
                "life_stage_guides",
            ) { navigate("life-stages") }
        }
        item { SectionTitle("Settings") }
        item {
            Panel(warm = true) {
                Text(stringResource(R.string.language), style = MaterialTheme.typography.titleMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // vm.language(true) picks Bengali and false picks English, the same flag that
                    // the inline labels read back as prefs.bengali.
                    OutlinedButton(
                        onClick = { vm.language(true) },
                        modifier = Modifier.heightIn(min = 48.dp).testTag("language_bn"),
                    ) { Text("বাংলা") }
                    OutlinedButton(
                        onClick = { vm.language(false) },
                        modifier = Modifier.heightIn(min = 48.dp).testTag("language_en"),
                    ) { Text("English") }
                }
            }
        }
        item {
            PreferenceLink(
                stringResource(R.string.stage),
                stage?.let { stringResource(it.stageName()) } ?: stringResource(R.string.stage_none),
                "choose_stage",
            ) { navigate("stage") }
        }
        item {
            // Most specific administrative area first, then the legacy catalogue area.
            val areaKey = prefs.adminChild.ifBlank { prefs.adminDistrict.ifBlank { prefs.adminDivision } }
            // When the administrative lookup finds nothing, the name falls back to the upazila
            // text of the catalogue area whose id equals prefs.areaId. When both miss, area_none
            // is shown.
            val areaName = vm.graph.administrativeAreas.find(areaKey)?.label(prefs.bengali)
                ?: vm.graph.catalogue.areas.find { it.id == prefs.areaId }?.upazila?.text(prefs.bengali)
            PreferenceLink(
                stringResource(R.string.area),
                areaName ?: stringResource(R.string.area_none),
                "choose_area",
            ) { navigate("area") }
        }
        // This entry navigates to the "period" route.
        item { PreferenceLink(stringResource(R.string.a07_care), null, "care_settings") { navigate("period") } }
        item { SectionTitle("Accessibility") }
        item {
            Panel(warm = true) {
                // Each row sends a string key plus the new checked value to vm.toggle. The key
                // ("large", "contrast", "screen", "sensitive") is the only thing telling the
                // settings apart, so it must match what toggle expects.
                ChecklistRow(stringResource(R.string.large_text), prefs.largeText, Modifier.testTag("large_text")) {
                    vm.toggle("large", it)
                }
                ChecklistRow(stringResource(R.string.high_contrast), prefs.highContrast, Modifier.testTag("high_contrast")) {
                    vm.toggle("contrast", it)
                }
                Text(stringResource(R.string.audio_unavailable), style = MaterialTheme.typography.bodyMedium)
            }
        }
        item {
            Panel {
                // The option labels are built once and used both for the displayed value and for
                // the option list, so the two always show the same text.
                val light = if (prefs.bengali) "\u09b2\u09be\u0987\u099f" else "Light"
                val dark = if (prefs.bengali) "\u09a1\u09be\u09b0\u09cd\u0995" else "Dark"
                val system = if (prefs.bengali) "\u09ab\u09cb\u09a8\u09c7\u09b0 \u09b8\u09c7\u099f\u09bf\u0982" else "System"
                // Any themeMode other than DARK or SYSTEM, blank included, is shown as Light. The
                // option keys are the exact strings passed on to vm.theme.
                SelectControl(
                    label = if (prefs.bengali) "\u0985\u09cd\u09af\u09be\u09aa\u09c7\u09b0 \u09b0\u0982" else "Appearance",
                    value = when (prefs.themeMode) {
                        "DARK" -> dark
                        "SYSTEM" -> system
                        else -> light
                    },
                    options = listOf("LIGHT" to light, "DARK" to dark, "SYSTEM" to system),
                ) { vm.theme(it) }
            }
        }
        item { SectionTitle(stringResource(R.string.privacy)) }
        item {
            Panel(warm = true) {
                ChecklistRow(
                    stringResource(R.string.screen_protection),
                    prefs.protectScreen,
                ) { vm.toggle("screen", it) }
                Text(stringResource(R.string.screen_protection_body), style = MaterialTheme.typography.bodyMedium)
                ChecklistRow(
                    stringResource(R.string.sensitive_topics),
                    prefs.sensitiveTopics,
                ) { vm.toggle("sensitive", it) }
                Text(stringResource(R.string.sensitive_topics_body), style = MaterialTheme.typography.bodyMedium)
            }
        }
        // The subtitle is fixed text chosen by language. It is not read from any stored state.
        item {
            PreferenceLink(
                if (prefs.bengali) "\u09aa\u09cd\u09b0\u09cb\u09ab\u09be\u0987\u09b2 \u0993 \u09a8\u09bf\u09b0\u09be\u09aa\u09a4\u09cd\u09a4\u09be\u09b0 \u0985\u09ac\u09b8\u09cd\u09a5\u09be" else "Profile security status",
                if (prefs.bengali) "\u09b8\u09cd\u09ac\u09be\u09b8\u09cd\u09a5\u09cd\u09af\u0995\u09b0\u09cd\u09ae\u09c0\u09b0 \u09aa\u09cd\u09b0\u09cb\u09ab\u09be\u0987\u09b2 \u098f\u0996\u09a8\u09cb \u09ac\u09a8\u09cd\u09a7" else "Worker profiles not enabled",
                "profile_security_status",
            ) { navigate("profile-security") }
        }
        item { PreferenceLink(stringResource(R.string.privacy), null, "privacy") { navigate("privacy") } }
        // This only raises the confirmation dialog below.
        item { PreferenceLink(stringResource(R.string.reset_data), null, "reset_data") { reset = true } }
        item { SectionTitle("Help") }
        // tour is passed straight through as the click handler, with no route.
        item { PreferenceLink(stringResource(R.string.show_me), null, "show_tour", tour) }
        item { PreferenceLink(stringResource(R.string.about), null, "about") { navigate("about") } }
    }
    // OK lowers the flag before calling vm.reset(), so the dialog is gone whatever reset then
    // changes. Cancel and dismiss only lower the flag.
    if (reset) {
        AlertDialog(
            onDismissRequest = { reset = false },
            confirmButton = {
                TextButton(
                    onClick = { reset = false; vm.reset() },
                    modifier = Modifier.testTag("confirm_reset"),
                ) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { reset = false }) { Text("Cancel") } },
            title = { Text(stringResource(R.string.reset_data)) },
            text = { Text("Saved progress and settings on this device will be removed.") },
        )
    }
}

@Composable
fun StageScreen(vm: WellbeingViewModel) {
    val prefs by vm.prefs.collectAsStateWithLifecycle()
    LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { Heading(stringResource(R.string.stage)) }
        item {
            // The None row is checked when the stored stage is blank. Choosing it stores an empty
            // string, which MeScreen's valueOf rejects, so stage_none is shown there.
            ChecklistRow(stringResource(R.string.stage_none), prefs.stage.isBlank()) { vm.stage("") }
        }
        // Rows are keyed by enum name, and selection compares the stored string with that name, so
        // exactly one row or the None row is checked.
        items(Stage.entries.toList(), key = { it.name }) { current ->
            val selected = prefs.stage == current.name
            ChecklistRow(stringResource(current.stageName()), selected) { vm.stage(current.name) }
        }
    }
}

@Composable
fun LegacyAreaScreen(vm: WellbeingViewModel, back: () -> Unit) {
    val prefs by vm.prefs.collectAsStateWithLifecycle()
    val areas = vm.graph.catalogue.areas
    val initial = areas.find { it.id == prefs.areaId }
    // The three choices start from the saved catalogue area. Division and district are tracked by
    // their English text, because the filters below match on .en. If the saved id is not found,
    // all three start blank.
    var division by rememberSaveable { mutableStateOf(initial?.division?.en.orEmpty()) }
    var district by rememberSaveable { mutableStateOf(initial?.district?.en.orEmpty()) }
    var areaId by rememberSaveable { mutableStateOf(initial?.id.orEmpty()) }
    val divisions = vm.graph.catalogue.divisions
    // Every area row repeats its district, so distinct collapses the repeats. For example, two
    // upazilas in one district give a single district option. A blank division gives no districts.
    val districts = areas.filter { it.division.en == division }.map { it.district }.distinct()
    // The upazila options need both the division and the district to match, so they stay empty
    // until both are chosen.
    val upazilas = areas.filter { it.division.en == division && it.district.en == district }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp).testTag("screen_area"),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Heading(stringResource(R.string.select_area))
        Text(stringResource(R.string.area_body))
        // A new division clears the district and the area, so an upazila from the previous
        // division cannot stay selected or be saved.
        SelectControl(
            label = stringResource(R.string.division),
            value = divisions.find { it.en == division }?.text(prefs.bengali) ?: stringResource(R.string.choose),
            options = divisions.map { it.en to it.text(prefs.bengali) },
        ) { division = it; district = ""; areaId = "" }
        // A new district clears only the area, for the same reason.
        SelectControl(
            label = stringResource(R.string.district),
            value = districts.find { it.en == district }?.text(prefs.bengali) ?: stringResource(R.string.choose),
            options = districts.map { it.en to it.text(prefs.bengali) },
        ) { district = it; areaId = "" }
        SelectControl(
            label = stringResource(R.string.upazila),
            value = upazilas.find { it.id == areaId }?.upazila?.text(prefs.bengali) ?: stringResource(R.string.choose),
            options = upazilas.map { it.id to it.upazila.text(prefs.bengali) },
        ) { areaId = it }
        // A chosen division that has no districts shows this panel in place of a usable district
        // list.
        if (division.isNotEmpty() && districts.isEmpty()) {
            Panel(warm = true) { Text(stringResource(R.string.choose)) }
        }
        // Save is enabled only when areaId matches a catalogue entry. After a division or district
        // change it is blank, so saving needs a fresh upazila pick.
        MatriShebaButton(
            { vm.area(areaId); back() },
            Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("save_area"),
            areas.any { it.id == areaId },
        ) { Text(stringResource(R.string.select_area)) }
        // This stores an empty area id, which leaves MeScreen with no catalogue match, and then
        // goes back.
        OutlinedButton(
            onClick = { vm.area(""); back() },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.choose)) }
    }
}

@Composable
fun PrivacyScreen() {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The page is fixed text and takes no view model, so it never changes with preferences.
        BrandIntro(
            title = stringResource(R.string.privacy),
            imageRes = R.drawable.ms_empty_consent_needed,
        )
        Text(stringResource(R.string.privacy_body))
        Text(stringResource(R.string.storage_limits))
        Text(stringResource(R.string.minor_safeguard))
        Text(stringResource(R.string.exit_limits))
        Text(stringResource(R.string.screen_protection_body))
    }
}

@Composable
fun AboutScreen(vm: WellbeingViewModel) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        BrandIntro(
            title = stringResource(R.string.app_name),
            imageRes = R.drawable.ms_brand_mark,
        )
        Text(stringResource(R.string.about_body))
        // The version text is a literal appended to the label in this code. It is not read at
        // runtime.
        Text(stringResource(R.string.version) + " 0.12.2")
        Text(stringResource(R.string.source_note))
        Text(stringResource(R.string.pilot_proposal))
        Text(stringResource(R.string.availability_note))
        // The generic error line is shown only when the catalogue reports errors. The errors
        // themselves are not listed.
        if (vm.graph.catalogue.errors.isNotEmpty()) Text(stringResource(R.string.error_generic))
    }
}
