/*
 * Shows one directory facility by id: loads it through the view model's directory graph, then
 * renders a loading text, a retry panel, a no-results text, or a scrolling detail list. The detail
 * list covers the header, discovery caveats, address and coordinate notes, call and maps actions,
 * and provenance with dataset links. The loaded facility and the load flags are keyed to the id,
 * and bumping the retry counter relaunches the load. Private helpers turn raw codes into labels
 * and format distances, and some builds pass the distance text through a Swahili number
 * conversion.
 */
package org.example.bww.dev.feature

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.concurrent.CancellationException
import org.example.bww.dev.R
import org.example.bww.dev.core.data.DirectoryFacility
import org.example.bww.dev.core.design.Heading
import org.example.bww.dev.core.design.MatriShebaButton
import org.example.bww.dev.core.design.Panel

@Composable
fun DirectoryFacilityScreen(vm: WellbeingViewModel, id: String, activity: Activity) {
    val prefs by vm.prefs.collectAsStateWithLifecycle()
    // Keying these states on id throws away the previous facility's data and flags when the screen
    // is reused for another id.
    var facility by remember(id) { mutableStateOf<DirectoryFacility?>(null) }
    var loading by remember(id) { mutableStateOf(true) }
    var failedLoad by remember(id) { mutableStateOf(false) }
    var retry by remember { mutableIntStateOf(0) }
    // The effect restarts whenever id changes or retry is incremented, and the previous run is
    // cancelled.
    LaunchedEffect(id, retry) {
        loading = true
        failedLoad = false
        try {
            facility = vm.graph.directory.get(id)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            failedLoad = true
        } finally {
            // The finally block runs on success, failure and cancellation alike, so the loading
            // text never stays up after the coroutine ends.
            loading = false
        }
    }
    if (loading) {
        Text(stringResource(R.string.dir_loading), modifier = Modifier.padding(20.dp))
        return
    }
    if (failedLoad) {
        Column(modifier = Modifier.padding(20.dp)) {
            Text(stringResource(R.string.dir_error))
            MatriShebaButton({ retry++ }) { Text("↻") }
        }
        return
    }
    // A successful lookup that returns null falls through to the no-results message instead of the
    // error panel.
    val current = facility ?: run {
        Text(stringResource(R.string.no_results), modifier = Modifier.padding(20.dp))
        return
    }
    // These strings are resolved here in composition because stringResource cannot be called
    // inside the non-composable click lambdas below.
    val externalMissing = stringResource(R.string.external_missing)
    val dialerMissing = stringResource(R.string.dialer_missing)
    LazyColumn(
        modifier = Modifier.testTag("screen_facility"),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item { facilityHeader(current, prefs) }
        item {
            Panel(Modifier, true) {
                Text(stringResource(R.string.dir_discovery))
                Text(stringResource(R.string.dir_maternity_unknown))
                Text(stringResource(R.string.dir_emergency_unknown))
                if (current.category == "indirect") Text(stringResource(R.string.dir_support_note))
            }
        }
        item {
            Text(current.address)
            // Any address kind other than source_full, including an empty one, gets the
            // approximate-area note.
            if (current.addressKind != "source_full") Text(stringResource(R.string.dir_area_address))
            if (current.point == null) Text(stringResource(R.string.dir_no_coordinates))
            else if (current.coordinateKind == "polygon_representative") Text(stringResource(R.string.dir_polygon))
            // Flags are a comma-separated list. An empty string splits to a single empty entry and
            // matches nothing, while "restricted_access,x" matches and shows the review note.
            if (current.flags.split(',').any {
                    it in setOf(
                        "duplicate_source_conflict",
                        "border_address_review",
                        "coordinate_out_of_source_bounds",
                        "restricted_access",
                    )
                }) Text(stringResource(R.string.dir_review_flag))
        }
        item {
            // A blank or null phone number shows the missing-phone text instead of a call button.
            current.phone?.takeIf { it.isNotBlank() }?.let {
                MatriShebaButton({ onCallClick(activity, current, dialerMissing) }) {
                    Text(stringResource(R.string.dir_call))
                }
            } ?: Text(stringResource(R.string.dir_phone_missing))
        }
        item {
            Text(stringResource(R.string.dir_maps_note))
            MatriShebaButton({ onMapsClick(activity, current, externalMissing) }, Modifier.fillMaxWidth()) {
                // With no point the button text switches to the search wording, so the label
                // matches a lookup made without coordinates.
                Text(stringResource(if (current.point == null) R.string.dir_maps_search else R.string.dir_maps))
            }
        }
        item {
            Panel {
                Heading(stringResource(R.string.dir_provenance))
                Text(
                    stringResource(
                        if (current.collection == "osm") R.string.dir_osm else R.string.dir_registry,
                    ),
                )
                Text(stringResource(R.string.dir_source_id, current.sourceId))
                // A null snapshot falls back to the localized unknown-date text inside the
                // formatted string.
                Text(stringResource(R.string.dir_snapshot, current.snapshot ?: stringResource(R.string.dir_date_unknown)))
                Text(stringResource(R.string.dir_imported, current.importedAt))
                if (current.speciality.isNotBlank()) Text(stringResource(R.string.dir_speciality, current.speciality))
                TextButton({ onProvenanceClick(activity, current, externalMissing) }) {
                    Text(stringResource(R.string.dir_dataset))
                }
                if (current.collection == "osm") {
                    TextButton({ sourceLink(activity, "https://www.openstreetmap.org/copyright", externalMissing) }) {
                        Text(stringResource(R.string.dir_osm_licence))
                    }
                }
            }
        }
    }
}

@Composable
private fun facilityHeader(facility: DirectoryFacility, prefs: org.example.bww.dev.core.data.UserPrefs) {
    Column {
        Heading(facility.name)
        Text(stringResource(R.string.dir_category_label, directoryLabel(facility.category)))
        Text(stringResource(R.string.dir_collection_label, directoryLabel(facility.collection)))
        Text(stringResource(R.string.dir_region_label, directoryLabel(facility.region)))
        Text(stringResource(R.string.dir_district_label, directoryLabel(facility.district)))
        Text(
            stringResource(
                R.string.dir_distance,
                LocalContext.current.distanceLabel(facility.distance, localized = prefs.showOriginalLanguage || facility.availableLocales.contains(prefs.key)),
            ),
        )
        if (facility.isOpenNow == null) Text(stringResource(R.string.dir_hours_unknown))
    }
}

/**
 * Known codes map to fixed English labels. Any other value has underscores turned into spaces and
 * its first character title-cased, so "health_centre" becomes "Health centre".
 */
private fun directoryLabel(value: String): String = when (value) {
    "hospital" -> "Hospital"
    "registered_health_facility" -> "Registered health facility"
    "crisis_line" -> "Crisis line"
    "emergency" -> "Emergency"
    "dhis2" -> "DHIS2"
    "osm" -> "OpenStreetMap"
    "central" -> "Central"
    "tanga" -> "Tanga"
    "unknown" -> "Unknown"
    else -> value.replace('_', ' ').replaceFirstChar(Char::titlecase)
}

/**
 * A null distance yields the unknown text, and anything under 50 m yields the zero-distance text.
 */
private fun Context.distanceLabel(metres: Double?, localized: Boolean): String {
    if (metres == null) return getString(R.string.dir_unknown)
    if (metres < 50.0) return getString(R.string.dir_distance_zero)
    // From 1000 m on, the km string is formatted with the value in kilometres, so 1500.0 goes in
    // as 1.5. Below that, the metre string gets the raw value, for example 320.0. The result is
    // trimmed before any number conversion.
    return resources.getString(
        if (metres >= 1_000.0) R.string.dir_distance_km else R.string.dir_distance_m,
    ).format(if (metres >= 1_000.0) metres / 1_000.0 else metres).trim()
        .let { if (localized || org.example.bww.dev.BuildConfig.FLAVOR != "annie") it else LocaleManager.swahiliNumbers(it) }
}
