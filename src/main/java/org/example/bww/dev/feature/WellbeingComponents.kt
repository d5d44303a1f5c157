/*
 * Compose widgets for the wellbeing feature: a string lookup by resource name, a date button that
 * opens the platform date picker, a searchable single-choice dialog, and the list of plan cards.
 * PlanCards reads preferences from WellbeingViewModel and builds two card lists. It shows
 * RecommendationMatrix cards first, then fills any space left under the limit with PersonalPlan
 * cards, whose text is looked up through namedString. DateChoice and SearchSelect hold no selection
 * of their own: they report the picked value through their change callback, and the caller passes
 * it back in as value.
 */
package org.example.bww.dev.feature

import android.app.DatePickerDialog
import android.content.res.Configuration
import android.net.Uri
import android.view.ContextThemeWrapper
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import org.example.bww.dev.R
import org.example.bww.dev.core.design.Panel
import org.example.bww.dev.core.model.PersonalPlan
import org.example.bww.dev.core.model.RecommendationMatrix

/**
 * Turns a string resource name into text at run time so that card keys can name resources.
 * getIdentifier returns 0 for an unknown name, and takeIf maps that 0 to R.string.error_generic,
 * so a bad key shows the generic error text instead of throwing.
 */
@Composable
fun namedString(key: String): String {
    val context = LocalContext.current
    val id = context.resources.getIdentifier(key, "string", context.packageName).takeIf { it != 0 } ?: R.string.error_generic
    return stringResource(id)
}

/**
 * Shows a full-width button labelled with the current date and opens a themed DatePickerDialog
 * when tapped. The picked date goes only to change, and the label updates once the caller passes
 * the new value back in.
 */
@Composable
fun DateChoice(
    label: String,
    value: LocalDate?,
    max: LocalDate? = null,
    min: LocalDate? = null,
    change: (LocalDate) -> Unit
) {
    val activity = LocalActivity.current
    val context = LocalContext.current
    // The start date is clamped into min..max before the dialog opens; with no value and a max
    // earlier than today, the picker starts on max. The night-mode bits of uiMode choose a dark or
    // light platform dialog theme.
    OutlinedButton(
        onClick = {
            var safe = value ?: LocalDate.now()
            if (max != null && safe > max) safe = max
            if (min != null && safe < min) safe = min
            val nightMode = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            val dialogTheme = if (nightMode == Configuration.UI_MODE_NIGHT_YES) {
                android.R.style.Theme_Material_Dialog_Alert
            } else {
                android.R.style.Theme_Material_Light_Dialog_Alert
            }
            activity?.let {
                // DatePickerDialog counts months from 0 while LocalDate counts from 1, so the
                // month is lowered by one going in and raised by one in the callback; a picker
                // month of 0 becomes January.
                DatePickerDialog(
                    ContextThemeWrapper(context, dialogTheme),
                    { _, year, month, day -> change(LocalDate.of(year, month + 1, day)) },
                    safe.year,
                    safe.monthValue - 1,
                    safe.dayOfMonth
                ).apply {
                    // The lower bound is midnight at the start of min in the device zone, so min
                    // itself can still be picked.
                    min?.let { minimum ->
                        datePicker.minDate = minimum.atStartOfDay(ZoneId.systemDefault())
                            .toInstant().toEpochMilli()
                    }
                    // The upper bound is 23:59 on max, not its midnight, so the picker still
                    // accepts the max day itself.
                    max?.let { maximum ->
                        datePicker.maxDate = maximum.atTime(23, 59)
                            .atZone(ZoneId.systemDefault())
                            .toInstant().toEpochMilli()
                    }
                }.show()
            }
        },
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        enabled = activity != null
    ) {
        Icon(
            painterResource(R.drawable.ms_calendar),
            contentDescription = null,
            modifier = Modifier.size(22.dp)
        )
        Spacer(Modifier.width(8.dp))
        // The date is formatted in the medium style of the first configured locale and appended
        // after the label only when a value exists.
        val locale = context.resources.configuration.locales[0]
        Text("$label${value?.let { ": ${it.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale))}" }.orEmpty()}")
    }
}

/**
 * Shows a button with the current value and opens a dialog for picking one option. Each option is
 * a pair of a key and a shown label. change receives the key, and searchAliases adds extra search
 * words for each key.
 */
@Composable
fun SearchSelect(
    label: String,
    value: String,
    options: List<Pair<String, String>>,
    searchAliases: Map<String, List<String>> = emptyMap(),
    change: (String) -> Unit
) {
    // rememberSaveable keeps the open flag and the search text across configuration changes such
    // as rotation.
    var open by rememberSaveable { mutableStateOf(false) }
    var search by rememberSaveable { mutableStateOf("") }
    Column {
        Text(label, style = MaterialTheme.typography.titleMedium)
        // Opening always clears the previous search, and the button is disabled when there is
        // nothing to choose.
        OutlinedButton(
            onClick = { open = true; search = "" },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            enabled = options.isNotEmpty()
        ) { Text(value) }
        if (open) {
            AlertDialog(
                onDismissRequest = { open = false },
                confirmButton = { TextButton(onClick = { open = false }) { Text("OK") } },
                title = { Text(label) },
                text = {
                    Column {
                        OutlinedTextField(
                            value = search,
                            onValueChange = { search = it.take(80) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Search") },
                            leadingIcon = { Icon(painterResource(R.drawable.ms_search), contentDescription = null) },
                            singleLine = true
                        )
                        // Matching ignores case and leading or trailing spaces and checks the
                        // label or any alias of the key. A blank search matches every option
                        // because contains of an empty string is true.
                        val filtered = options.filter { option ->
                            option.second.contains(search.trim(), ignoreCase = true) ||
                                searchAliases[option.first].orEmpty().any { alias ->
                                    alias.contains(search.trim(), ignoreCase = true)
                                }
                        }
                        LazyColumn(Modifier.heightIn(max = 360.dp)) {
                            if (filtered.isEmpty()) {
                                item {
                                    Text(
                                        stringResource(
                                            R.string.no_results
                                        )
                                    )
                                }
                            }
                            // Keys must be unique because they are used as LazyColumn item keys;
                            // repeated keys make LazyColumn throw.
                            items(filtered, key = { it.first }) { option ->
                                TextButton(
                                    onClick = { change(option.first); open = false },
                                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                                ) { Text(option.second) }
                            }
                        }
                    }
                }
            )
        }
    }
}

/**
 * Lists recommendation cards from the current preferences, each with buttons to open its topic,
 * set a reminder and, when dismissible, dismiss it. limit caps the total number of cards across
 * both sources, and Int.MAX_VALUE means no cap.
 */
@Composable
fun PlanCards(vm: WellbeingViewModel, navigate: (String) -> Unit, limit: Int = Int.MAX_VALUE, dismissible: Boolean = true) {
    val prefs by vm.prefs.collectAsStateWithLifecycle()
    val shown = RecommendationMatrix.cards(prefs.health, prefs.dismissedPlans, limit)
    // With limit 3 and two matrix cards, remaining is 1, so one PersonalPlan card is added.
    // Int.MAX_VALUE is passed through unchanged, so the uncapped case does no subtraction.
    // coerceAtLeast keeps take from getting a negative count.
    val remaining = if (limit == Int.MAX_VALUE) Int.MAX_VALUE else (limit - shown.size).coerceAtLeast(0)
    val legacy = PersonalPlan.cards(prefs.health, prefs.dismissedPlans).take(remaining)
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The empty illustration appears only when both sources return nothing.
        if (shown.isEmpty() && legacy.isEmpty()) BrandEmpty(
            R.drawable.ms_empty_no_recommendation,
            stringResource(R.string.no_results)
        )
        shown.forEach { card ->
            Panel {
                // Matrix cards supply their own text for the chosen language, and the fixed
                // strings here also switch between Bengali and English with prefs.bengali.
                Text(card.title(prefs.bengali), style = MaterialTheme.typography.titleMedium)
                Text(
                    "${if (prefs.bengali) "কেন দেখাচ্ছে: " else "Why this appears: "}${
                        card.reason(
                            prefs.bengali
                        )
                    }",
                    style = MaterialTheme.typography.bodyMedium
                )
                Text(
                    if (prefs.bengali) {
                        "আপনার দেওয়া তথ্য থেকে—রোগ নির্ণয় বা চিকিৎসার নির্দেশ নয়।"
                    } else {
                        "Based on your answers—not a diagnosis or treatment instruction."
                    },
                    style = MaterialTheme.typography.bodySmall
                )
                OutlinedButton(
                    onClick = { navigate(card.route) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("matrix_${card.id}")
                ) {
                    Text(if (prefs.bengali) "বিষয়টি দেখুন" else "Explore topic")
                }
                // The card id is URI-encoded so that characters such as a slash cannot split the
                // reminder route.
                OutlinedButton(
                    onClick = { navigate("reminder/plan/${Uri.encode(card.id)}") },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("remind_${card.id}")
                ) {
                    Text(if (prefs.bengali) "নিজে রিমাইন্ডার সেট করুন" else "Set your own reminder")
                }
                if (dismissible) {
                    // Both card kinds pass their id to vm.dismissPlan. prefs.dismissedPlans is
                    // passed to both card sources on every recomposition.
                    TextButton(onClick = { vm.dismissPlan(card.id) }, modifier = Modifier.heightIn(min = 48.dp)) {
                        Text("Dismiss")
                    }
                }
            }
        }
        legacy.forEach { card ->
            Panel {
                // Legacy cards store resource names instead of text, so namedString resolves them
                // and unknown names show the generic error string.
                Text(namedString(card.titleKey), style = MaterialTheme.typography.titleMedium)
                Text(
                    "${stringResource(R.string.a07_why)}: ${namedString(card.whyKey)}",
                    style = MaterialTheme.typography.bodyMedium
                )
                OutlinedButton(
                    onClick = { navigate(card.route) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                ) { Text(stringResource(R.string.a07_open)) }
                if (dismissible) {
                    TextButton(onClick = { vm.dismissPlan(card.id) }, modifier = Modifier.heightIn(min = 48.dp)) {
                        Text("Dismiss")
                    }
                }
            }
        }
    }
}
