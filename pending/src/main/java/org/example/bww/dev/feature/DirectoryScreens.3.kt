/*
 * Renders the national service directory as one scrolling list: header actions, quick entry
 * points, an optional profile-area shortcut, filters, a nearby-location panel, paged search
 * results, then the catalogue services and area context. Filter, search, location and page values
 * live in local state. A LaunchedEffect keyed on every query input reruns model.search whenever
 * any of them changes and writes the result, loading and loadFailed values that choose what the
 * results section shows. Location fixes run in coroutines tagged with fixGeneration, so a cancel
 * or a newer request makes a late fix get ignored. Almost every control that changes the query
 * also sets page back to 0, so a new query starts on its first page.
 */
package org.example.bww.dev.feature

import android.Manifest
import android.location.Location
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.example.bww.dev.R
import org.example.bww.dev.core.data.DirectoryArea
import org.example.bww.dev.core.data.DirectoryDistrictKey
import org.example.bww.dev.core.data.DirectoryLocation
import org.example.bww.dev.core.data.RuralDirectoryCrosswalk
import org.example.bww.dev.core.design.MatriShebaButton
import org.example.bww.dev.core.design.Panel
import org.example.bww.dev.core.model.Area
import org.example.bww.dev.core.model.SafetyRules

/**
 * onOpen receives two kinds of string: a facility id from the search results, or a catalogue route
 * from the services list further down. When area is null, the area-guide button shows the
 * need-area label and the region context panel is left out.
 */
@Composable
@Suppress("CyclomaticComplexMethod", "LongParameterList", "LongMethod")
fun NationalDirectoryScreen(
    model: WellbeingViewModel,
    area: Area?,
    onOpen: (String) -> Unit,
    onCareVisit: () -> Unit,
    onWorkerGuide: () -> Unit,
    onAreaGuide: () -> Unit,
    onClose: () -> Unit,
) {
    val profile by model.profile.collectAsState()
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val lazyState = rememberLazyListState()
    val location = remember(context) { DirectoryLocation(context) }
    // Holds "all" or "nearby". Only "nearby" passes origin into the query. Saveable values like
    // this one survive recreation, while the plain remember values below start fresh.
    var sourceMode by rememberSaveable { mutableStateOf("all") }
    // Holds "" or "indirect" and is sent as the query scope. "indirect" also shows the
    // distant-services note.
    var scopeMode by rememberSaveable { mutableStateOf("") }
    // Page numbers start at 0, and the count text shows page + 1. The next-page check assumes the
    // same page size of 50 that the query requests.
    var page by rememberSaveable { mutableIntStateOf(0) }
    var searchText by rememberSaveable { mutableStateOf("") }
    var category by rememberSaveable { mutableStateOf("") }
    var division by rememberSaveable { mutableStateOf("") }
    var distId by rememberSaveable { mutableStateOf("") }
    var upazilaId by rememberSaveable { mutableStateOf("") }
    var ward by rememberSaveable { mutableStateOf("") }
    // Sent with every query, even when sourceMode is "all" and origin is therefore null.
    var radiusKm by rememberSaveable { mutableIntStateOf(10) }
    var filtersVisible by rememberSaveable { mutableStateOf(false) }
    var areaMismatch by remember { mutableStateOf(false) }
    // The filter buttons set this to "category", "division", "district" or "upazila", and the
    // radius button sets it to "radius".
    var openSheet by remember { mutableStateOf<String?>(null) }
    // cancelFix increments this counter. A fix coroutine captures the value when it starts and
    // applies its result only if the value is still the same when it finishes.
    var fixGeneration by remember { mutableIntStateOf(0) }
    var awaitingPermission by remember { mutableStateOf(false) }
    var fixJob by remember { mutableStateOf<Job?>(null) }
    var locating by remember { mutableStateOf(false) }
    var origin by remember { mutableStateOf<Location?>(null) }
    var fixAccuracy by remember { mutableStateOf<Float?>(null) }
    var noFix by remember { mutableStateOf(false) }
    var fixRequested by remember { mutableStateOf(false) }
    // Starts true, so the loading panel shows until the first search finishes.
    var loading by remember { mutableStateOf(true) }
    var loadFailed by remember { mutableStateOf(false) }
    var retry by remember { mutableIntStateOf(0) }
    var result by remember { mutableStateOf(DirectoryResult()) }
    var directoryDistricts by remember { mutableStateOf(emptyList<DirectoryArea>()) }
    // Read on each composition. The result count, rows and paging controls appear only when this
    // is true and the search neither is loading nor has failed.
    val directoryReady = model.graph.directory.isReady

    // Drops any running location request and its pending state.
    fun cancelFix() {
        // The increment comes first so that a fix coroutine finishing during the cancel still sees
        // a different generation and discards its result.
        fixGeneration++
        fixJob?.cancel()
        fixJob = null
        awaitingPermission = false
        locating = false
    }

    // A grant only clears the waiting flag and does not start a fix, so the user presses locate
    // again. A denial sets noFix, which shows the no-fix message.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        awaitingPermission = false
        if (!granted) noFix = true
    }

    // Keyed on Unit, so the district list loads once each time the screen enters composition. The
    // profile-area button stays disabled until this list is non-empty.
    LaunchedEffect(Unit) {
        directoryDistricts = model.directoryDistricts()
    }
    // Any change to a key cancels the running search and starts a new one. retry is a key only so
    // that incrementing it reruns the same query after a failure.
    LaunchedEffect(searchText, category, division, distId, upazilaId, ward, scopeMode, sourceMode, origin, radiusKm, page, retry) {
        loading = true
        val search = runCatching {
            model.search(
                SearchQuery(
                    text = searchText,
                    category = category,
                    division = division,
                    district = distId,
                    upazila = upazilaId,
                    ward = ward,
                    scope = scopeMode,
                    origin = if (sourceMode == "nearby") origin else null,
                    radiusKm = radiusKm,
                    page = page,
                    pageSize = 50,
                ),
            )
        }
        // On failure the previous result is kept, but loadFailed hides it and shows the error
        // panel instead.
        search.onSuccess { result = it }
        loadFailed = search.isFailure
        loading = false
    }

    LazyColumn(Modifier.fillMaxSize().directoryWidth().testTag("screen_directory"), lazyState, contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Text(stringResource(R.string.dir_title), style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.primary)
            Text(stringResource(R.string.dir_intro))
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only switches to nearby mode and clears the distant scope. The fix itself is
                // requested by the locate button in the nearby panel.
                OutlinedButton(onClick = {
                    sourceMode = "nearby"
                    scopeMode = ""
                    page = 0
                }, modifier = Modifier.weight(1F).heightIn(min = 48.dp)) { Text(stringResource(R.string.dir_locate)) }
                // Leaves nearby mode completely by cancelling any fix and clearing origin and
                // accuracy, so the distant query never carries a location.
                OutlinedButton(onClick = {
                    scopeMode = "indirect"
                    sourceMode = "all"
                    ward = ""
                    cancelFix()
                    origin = null
                    fixAccuracy = null
                    page = 0
                }, modifier = Modifier.weight(1F).heightIn(min = 48.dp)) { Text(stringResource(R.string.dir_distant)) }
            }
        }
        item {
            Text(stringResource(R.string.dir_disclaimer))
        }
        item {
            Panel(Modifier, true) {
                Text(stringResource(R.string.step10_start_here), style = MaterialTheme.typography.titleMedium)
                OutlinedButton(onClick = onCareVisit, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("care_visit_entry")) { Text(stringResource(R.string.dir_care_visit)) }
                OutlinedButton(onClick = onWorkerGuide, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("worker_guide_entry")) { Text(stringResource(R.string.dir_worker_guide)) }
                Text(stringResource(R.string.step10_worker_disabled), style = MaterialTheme.typography.bodySmall)
            }
        }
        // The shortcut appears only when the profile holds an administrative district.
        if (profile.adminDistrict.isNotBlank()) {
            item {
                // The click looks up the profile district and its parent division, then asks the
                // crosswalk for an exact match among the loaded directory keys using the
                // division's English name and the district's directoryLabel. If either lookup
                // fails, an empty string is passed, and a null key shows the mismatch message.
                OutlinedButton(
                    onClick = {
                        val adminDistrict = model.graph.administrativeAreas.find(profile.adminDistrict)
                        val adminDivision = if (adminDistrict != null) model.graph.administrativeAreas.find(adminDistrict.parent) else null
                        val key = RuralDirectoryCrosswalk.exactDistrict(adminDivision?.en.orEmpty(), adminDistrict?.directoryLabel.orEmpty(), directoryDistricts.map { DirectoryDistrictKey(it.division, it.district) })
                        areaMismatch = key == null
                        if (key != null) {
                            // A matched area replaces the location filters, clears search text,
                            // ward and upazila, and drops any nearby origin, so the query becomes
                            // purely area based.
                            division = key.division
                            distId = key.district
                            upazilaId = ""
                            searchText = ""
                            ward = ""
                            page = 0
                            sourceMode = "all"
                            cancelFix()
                            origin = null
                            fixAccuracy = null
                        }
                    },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("directory_profile_area"),
                    enabled = directoryDistricts.isNotEmpty(),
                ) { Text(stringResource(R.string.step10_use_profile_area)) }
                // Stays visible after a failed match until another press succeeds or the
                // active-filter clear button resets it.
                if (areaMismatch) {
                    Text(stringResource(R.string.step10_area_mismatch))
                }
            }
        }
        if (scopeMode == "indirect") {
            item {
                Text(stringResource(R.string.dir_distant), fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.dir_distant_note))
            }
        }
        item {
            // Input is capped at 250 characters. Each keystroke sets page back to 0 and restarts
            // the search effect.
            OutlinedTextField(searchText, { searchText = it.take(250); page = 0 }, Modifier.fillMaxWidth().testTag("directory_search"), label = { Text(stringResource(R.string.dir_search)) }, singleLine = true)
        }
        item {
            OutlinedButton(onClick = { filtersVisible = !filtersVisible }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("directory_more_filters")) { Text(stringResource(if (filtersVisible) R.string.step10_hide_filters else R.string.step10_more_filters)) }
        }
        if (filtersVisible) {
            item {
                Panel {
                    OutlinedButton(onClick = { openSheet = "category" }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("directory_filter_category")) { Text(category.ifBlank { stringResource(R.string.dir_category_all) }) }
                    OutlinedButton(onClick = { openSheet = "division" }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("directory_filter_division")) { Text(division.ifBlank { stringResource(R.string.dir_division_all) }) }
                    OutlinedButton(onClick = { openSheet = "district" }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("directory_filter_district")) { Text(distId.ifBlank { stringResource(R.string.dir_district_all) }) }
                    OutlinedButton(onClick = { openSheet = "upazila" }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("directory_filter_upazila")) { Text(upazilaId.ifBlank { stringResource(R.string.dir_upazila_all) }) }
                    // Clears category, location filters and scope together, but keeps the search
                    // text and any nearby origin.
                    OutlinedButton(onClick = {
                        category = ""; division = ""; distId = ""; upazilaId = ""; ward = ""; scopeMode = ""; page = 0
                    }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text(stringResource(R.string.dir_filters)) }
                }
            }
        }
        // Shown only while the filter panel is collapsed and a location filter is set. A category
        // alone does not trigger this summary.
        if (!filtersVisible && listOf(division, distId, upazilaId, ward).any { it.isNotBlank() }) {
            item {
                Text(stringResource(R.string.step10_filters_active), style = MaterialTheme.typography.bodySmall)
                // Unlike the panel's clear button, this keeps category and scope, and it also
                // hides the area-mismatch message.
                OutlinedButton(onClick = { division = ""; distId = ""; upazilaId = ""; ward = ""; page = 0; areaMismatch = false }, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text(stringResource(R.string.dir_filters)) }
            }
        }
        if (sourceMode == "nearby") {
            item {
                Panel {
                    Text(stringResource(R.string.dir_location_note))
                    // Each press discards the previous fix, then either starts a new one or asks
                    // for permission. The button is disabled while a fix is running or the
                    // permission dialog is pending, so only one request is active at a time.
                    MatriShebaButton({
                        cancelFix()
                        noFix = false
                        sourceMode = "nearby"
                        page = 0
                        // With no permission, nothing is located here. The launcher callback only
                        // records the answer.
                        if (location.hasPermission()) {
                            // Read after cancelFix has incremented the counter, so this coroutine
                            // owns the newest generation.
                            val generation = fixGeneration
                            locating = true
                            fixJob = scope.launch {
                                val fix = location.current(owner)
                                // A newer request or a cancel makes this result stale.
                                if (generation == fixGeneration) {
                                    locating = false
                                    if (fix == null) {
                                        noFix = true
                                    } else {
                                        // Accuracy is stored next to the origin, so a fix always
                                        // produces the accuracy text rather than the manual-origin
                                        // text.
                                        origin = fix
                                        fixAccuracy = fix.accuracy
                                    }
                                }
                            }
                        } else {
                            awaitingPermission = true
                            launcher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                        }
                    }, Modifier.fillMaxWidth().testTag("directory_locate"), !locating && !awaitingPermission) { Text(stringResource(if (locating) R.string.dir_finding else R.string.dir_locate)) }
                    OutlinedButton(onClick = { fixRequested = true }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.dir_check_fix)) }
                    if (noFix) Text(stringResource(R.string.dir_no_fix))
                    if (scopeMode == "indirect" && origin != null) Text(stringResource(R.string.dir_support_no_gps))
                    // Without an origin, the panel shows the area-fallback text when a district
                    // filter is set, and the need-area text otherwise.
                    if (origin != null) {
                        // toInt truncates the accuracy, so 12.7 is shown as 12. The manual-origin
                        // text appears only when an origin exists without an accuracy.
                        Text(fixAccuracy?.let { stringResource(R.string.dir_fix_accuracy, it.toInt()) } ?: stringResource(R.string.dir_manual_origin))
                        TextButton(onClick = {
                            cancelFix(); origin = null; fixAccuracy = null; page = 0
                        }) { Text(stringResource(R.string.dir_clear)) }
                        OutlinedButton(onClick = { openSheet = "radius" }) { Text(stringResource(R.string.dir_radius) + ": " + stringResource(R.string.dir_radius_value, radiusKm)) }
                    } else Text(stringResource(if (distId.isNotBlank()) R.string.dir_area_fallback else R.string.dir_need_area))
                }
            }
        }
        item {
            Text(stringResource(R.string.step10_search_directory), style = MaterialTheme.typography.titleMedium)
        }
        item {
            Text(stringResource(R.string.step10_verification_notice), style = MaterialTheme.typography.bodySmall)
        }
        // Loading takes precedence over failure, and failure over results. While loading, the
        // previous results are hidden.
        if (loading) {
            item {
                Panel { Text(stringResource(R.string.step10_offline_loading_title)) }
            }
        } else if (loadFailed) {
            item {
                Panel {
                    Text(stringResource(R.string.dir_error))
                    MatriShebaButton({ retry++ }) { Text(stringResource(R.string.dir_retry)) }
                }
            }
        } else if (directoryReady) {
            item {
                // Shows the total across all pages and the one-based page number, so page 0 is
                // shown as 1.
                Text(stringResource(R.string.dir_results, result.total, page + 1), modifier = Modifier.testTag("directory_count"))
            }
            // The clear action here keeps category and scope and sets page back to 0. It does not
            // touch the nearby origin.
            if (result.facilities.isEmpty()) {
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        BrandEmpty(R.drawable.ms_empty_no_services, stringResource(R.string.dir_no_results))
                        OutlinedButton(onClick = {
                            searchText = ""; division = ""; distId = ""; upazilaId = ""; ward = ""; page = 0
                        }, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text(stringResource(R.string.step10_directory_clear_filters)) }
                    }
                }
            }
            // Rows are keyed by facility id, so ids must be unique within one page.
            items(result.facilities, key = { it.id }) { item ->
                Card(shape = MaterialTheme.shapes.small, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("directory_row_${item.id}")) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(item.name, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                        Button(onClick = { onOpen(item.id) }, modifier = Modifier.heightIn(min = 48.dp).testTag("open_facility_${item.id}")) { Text(stringResource(R.string.dir_details)) }
                    }
                }
            }
            item {
                Column {
                    if (page > 0) {
                        // The scroll to the top starts right away, before the new page's search
                        // finishes. coerceAtLeast keeps page from going below 0.
                        OutlinedButton(onClick = { page = (page - 1).coerceAtLeast(0); scope.launch { lazyState.scrollToItem(0) } }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.dir_previous)) }
                    }
                    // For example, with total 120: page 0 gives 50 < 120 and page 1 gives 100 <
                    // 120, so next is shown on both; page 2 gives 150, so next is hidden.
                    if ((page + 1) * 50 < result.total) {
                        OutlinedButton(onClick = { page++; scope.launch { lazyState.scrollToItem(0) } }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.dir_next)) }
                    }
                }
            }
        }
        item {
            Text(stringResource(R.string.dir_count), style = MaterialTheme.typography.titleMedium)
        }
        // Recomputed on every composition with the current time. Non-emergency services are always
        // listed, and emergency services only while SafetyRules.emergencyEligible accepts them for
        // that moment.
        val services = model.graph.catalogue.services.filter { !it.emergency || SafetyRules.emergencyEligible(it, Instant.now()) }
        // The "legacy_" prefix keeps these keys apart from the facility-id keys used by the result
        // rows in the same LazyColumn.
        items(services, key = { "legacy_" + it.id }) { item ->
            Card(shape = MaterialTheme.shapes.small, modifier = Modifier.fillMaxWidth()) {
                Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Column(Modifier.weight(1F), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(item.title.text(profile.bengali), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                        Text(item.address)
                        Text(item.hours)
                    }
                    // Slashes in the route are replaced with underscores in the test tag, so "a/b"
                    // becomes "open_a_b".
                    Button(onClick = { onOpen(item.route) }, Modifier.heightIn(min = 48.dp).testTag("open_${item.route.replace("/", "_")}")) { Text(stringResource(R.string.dir_details)) }
                }
            }
        }
        item {
            OutlinedButton(onClick = onAreaGuide, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
                // Shows the area title in the profile's language, or the need-area label when no
                // area is given.
                Text(area?.title?.text(profile.bengali) ?: stringResource(R.string.dir_need_area))
            }
        }
        item {
            HorizontalDivider()
        }
        item {
            TextButton(onClick = onClose, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.back)) }
        }
        if (area != null) {
            item {
                Panel {
                    SectionTitle(stringResource(R.string.region_context))
                    // Lists only the catalogue regions whose ids appear in area.contexts, in
                    // catalogue order.
                    model.graph.catalogue.regions.filter { area.contexts.contains(it.id) }.forEach { region ->
                        Text(region.title.text(profile.bengali))
                        Text(region.description.text(profile.bengali))
                    }
                    Text(stringResource(R.string.context_note))
                }
            }
        }
    }
}
