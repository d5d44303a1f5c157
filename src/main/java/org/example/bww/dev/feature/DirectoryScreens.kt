/*
 * Shows a searchable directory of local support services, with a summary card, a filter panel,
 * paged results and an emergency dial card. The main screen keeps every filter as state, builds a
 * DirectoryFilter from it on each composition, and a keyed effect runs the directory search again
 * whenever that filter, the area mode or the nearby counter changes. Location comes from a
 * permission request followed by a coroutine fix, or from a typed coordinate. A request counter
 * decides which of these wins, so a late GPS result cannot overwrite a newer choice.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.layout.widthIn
import java.util.Locale
import androidx.compose.runtime.rememberUpdatedState
import android.Manifest
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.example.bww.dev.core.data.DirectoryArea
import org.example.bww.dev.core.data.DirectoryFilter
import org.example.bww.dev.core.data.DirectoryLocation
import org.example.bww.dev.core.data.DirectoryPage
import org.example.bww.dev.core.data.DirectoryPoint
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.CancellationException as ConcurrentCancellationException
import kotlinx.coroutines.CoroutineScope
import android.location.Location
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalLifecycleOwner as PlatformLocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import java.time.Instant
import org.example.bww.dev.R
import org.example.bww.dev.WellbeingApp
import org.example.bww.dev.core.data.DirectoryDistrictKey
import org.example.bww.dev.core.data.RuralDirectoryCrosswalk
import org.example.bww.dev.core.design.MatriShebaButton
import org.example.bww.dev.core.design.Panel
import org.example.bww.dev.core.model.Area
import org.example.bww.dev.core.model.SafetyRules
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.State
import org.example.bww.dev.core.data.DirectoryFacility
import org.example.bww.dev.core.design.Indigo as indigo
import android.app.Activity
import android.content.Context
import org.example.bww.dev.core.design.Heading
import org.example.bww.dev.core.data.DirectoryLinks
import org.example.bww.dev.core.data.UserPreferences

/**
 * Hosts the directory list; the function parameters are navigation callbacks that the result cards
 * invoke, and this screen keeps no navigation state of its own.
 */
@Composable
fun NationalDirectoryScreen(vm: WellbeingViewModel, area: () -> Unit, service: (String) -> Unit, contexts: () -> Unit, careVisit: () -> Unit, workerGuide: () -> Unit) {
    // Preferences are collected with the lifecycle, so they update only while the screen is at
    // least started; every localized label below reads them.
    val prefs by vm.prefs.collectAsStateWithLifecycle()
    val directory = vm.graph.directory
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Keyed on context, so the location helper is created again only when the Compose context
    // changes, not on every recomposition.
    val location = remember(context) { DirectoryLocation(context) }
    val scope = rememberCoroutineScope()
    var areaMode by rememberSaveable { mutableStateOf("all") }
    var searchMode by rememberSaveable { mutableStateOf("direct") }
    var panelOpen by rememberSaveable { mutableStateOf(false) }
    // The filter inputs use rememberSaveable and survive configuration changes; the loading flag
    // uses plain remember and starts false again after recreation.
    var directoryLoading by remember { mutableStateOf(false) }; var query by rememberSaveable { mutableStateOf("") }; var division by rememberSaveable { mutableStateOf("") }; var district by rememberSaveable { mutableStateOf("") }; var upazila by rememberSaveable { mutableStateOf("") }; var type by rememberSaveable { mutableStateOf("") }; var onlyOpen by rememberSaveable { mutableStateOf(false) }; var page by rememberSaveable { mutableIntStateOf(0) }
    // Results, area lists and the coordinate use plain remember, so after recreation they are
    // fetched or located again; radius starts at 25 km and page at 0.
    var radius by rememberSaveable { mutableIntStateOf(25) }; var nearbyRequest by remember { mutableIntStateOf(0) }; var areas by remember { mutableStateOf<List<DirectoryArea>>(emptyList()) }; var types by remember { mutableStateOf<List<String>>(emptyList()) }; var loaded by remember { mutableStateOf(DirectoryPage(emptyList(), 0)) }; var loading by remember { mutableStateOf(true) }; var error by remember { mutableStateOf(false) }; var choice by remember { mutableStateOf("") }; var coordinate by remember { mutableStateOf<DirectoryPoint?>(null) }
    // fixRequest is a generation counter: each new fix or cancel increments it, and a coroutine
    // applies its result only if the value it captured still matches.
    var manual by remember { mutableStateOf<DirectoryPoint?>(null) }; var showCoordinate by remember { mutableStateOf(false) }; var fixPending by remember { mutableStateOf(false) }; var locationFailed by remember { mutableStateOf(false) }; var fixJob by remember { mutableStateOf<Job?>(null) }; var locating by remember { mutableStateOf(false) }; var fixRequest by remember { mutableIntStateOf(0) }
    // Drops any running location fix; bumping the request counter makes late results stale.
    fun cancelFix() { fixRequest += 1; locating = false; fixJob?.cancel(); fixJob = null; fixPending = false }
    // If every permission is denied, the pending flag clears and the failure flag is set.
    // Otherwise earlier fixes are cancelled and the current counter is captured, for example 3. If
    // the user enters a coordinate meanwhile, cancelFix raises the counter to 4, and the late
    // result and its cleanup are ignored. A success also needs the lifecycle to be at least
    // STARTED; it then switches to nearby mode on page 0.
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants -> if (grants.values.none { it }) { fixPending = false; locationFailed = true; return@rememberLauncherForActivityResult }; cancelFix(); val request = fixRequest; locating = true; fixJob = scope.launch { runCatching { location.current() }.onSuccess { found -> if (request == fixRequest && owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) { coordinate = found; manual = null; locationFailed = false; page = 0; areaMode = "nearby" } }.onFailure { if (request == fixRequest) locationFailed = true }; if (request == fixRequest) { locating = false; fixJob = null } } }
    // On ON_STOP a fix is dropped only while it is still pending, no point is known yet and the
    // coordinate dialog is closed. Leaving the composition always removes the observer and cancels
    // any fix.
    DisposableEffect(owner) { val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP && (locating || fixPending) && coordinate == null && manual == null && !showCoordinate) cancelFix() }; owner.lifecycle.addObserver(observer); onDispose { owner.lifecycle.removeObserver(observer); cancelFix() } }
    // Reloads the area hierarchy and the type list for the current search mode. Cancellation is
    // rethrown so that leaving the screen is not shown as an error, and any other failure sets the
    // shared error flag.
    LaunchedEffect(searchMode, nearbyRequest) { try { areas = directory.areas(); types = directory.types(searchMode) } catch (e: CancellationException) { throw e } catch (e: Exception) { error = true } }
    // Searching needs all-areas mode, a known coordinate or a chosen district; for example
    // "location" mode with a blank district and no point gives false.
    val canSearch = areaMode == "all" || coordinate != null || district.isNotBlank()
    // The coordinate goes into the filter only in nearby mode, so a point kept from an earlier fix
    // has no effect on an area search.
    val filter = DirectoryFilter(query, division, district, upazila, searchMode, onlyOpen, type, coordinate?.takeIf { areaMode == "nearby" }, radius.toDouble(), page)
    // Any key change cancels the running effect and starts it again, so the 250 ms delay acts as a
    // debounce while typing. Results are cleared first, and a blocked search returns with an empty
    // page. The finally block always clears the loading flag, even on an early return.
    LaunchedEffect(filter, areaMode, nearbyRequest) { loading = true; error = false; loaded = DirectoryPage(emptyList(), 0); try { delay(250); if (!canSearch) return@LaunchedEffect; loaded = directory.search(filter) } catch (e: CancellationException) { throw e } catch (e: Exception) { error = true } finally { loading = false } }
    // selectedArea stays null when no catalogue area matches the saved id, and the area bar
    // receives that null.
    val selectedArea = vm.graph.catalogue.areas.find { it.id == prefs.areaId }
    val listState = rememberLazyListState()
    // The list state is hoisted so that the paging buttons can scroll back to the first item.
    LazyColumn(Modifier.testTag("screen_nearby"), state = listState, contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item { AreaBar(prefs, selectedArea, area, service) }
        // The profile's district, matched to the directory's own names, becomes the area filter.
        if (prefs.adminDistrict.isNotBlank()) item {
            val profileDistrict = vm.graph.administrativeAreas.find(prefs.adminDistrict)
            val key = RuralDirectoryCrosswalk.exactDistrict(profileDistrict?.let { vm.graph.administrativeAreas.find(it.parent) }?.en.orEmpty(), profileDistrict?.directoryLabel.orEmpty(), areas.map { DirectoryDistrictKey(it.division, it.district) })
            if (key == null) Text(stringResource(R.string.step10_area_mismatch))
            else TextButton({ cancelFix(); areaMode = "location"; searchMode = "direct"; query = ""; division = key.division; district = key.district; upazila = ""; page = 0 }, Modifier.heightIn(min = 48.dp).testTag("dir_profile_area")) { Text(stringResource(R.string.a07_use_profile_area)) }
        }
        item {
            // In nearby mode the summary shows the busy marker while a fix or search runs.
            DirectoryDiscovery(
                prefs = prefs,
                overviewCount = if (canSearch) loaded.total else null,
                searching = areaMode == "nearby" && (locating || loading),
                locating = locating,
                nearby = areaMode == "nearby",
                nearbyCount = loaded.total,
                onUseLocation = {
                    areaMode = "nearby"
                    searchMode = "direct"
                    query = ""
                    division = ""
                    district = ""
                    upazila = ""
                    type = ""
                    page = 0
                    fixPending = true
                    permissions.launch(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION))
                },
            )
        }
        // Every filter callback resets page to 0. Choosing a division clears district and upazila,
        // and choosing a district clears upazila, so a narrower level never refers to an outdated
        // parent.
        item {
            DirectorySearch(
                prefs = prefs,
                areaMode = areaMode,
                searchMode = searchMode,
                panelOpen = panelOpen,
                query = query,
                division = division,
                district = district,
                upazila = upazila,
                type = type,
                onlyOpen = onlyOpen,
                radius = radius,
                coordinate = coordinate,
                onOpenPanel = {
                    areaMode = "location"
                    searchMode = "direct"
                    panelOpen = true
                    query = ""
                    division = ""
                    district = ""
                    upazila = ""
                    type = ""
                    onlyOpen = false
                    radius = 25
                    page = 0
                },
                onUseLocation = {
                    areaMode = "nearby"
                    searchMode = "direct"
                    panelOpen = false
                    query = ""
                    division = ""
                    district = ""
                    upazila = ""
                    type = ""
                    page = 0
                    fixPending = true
                    permissions.launch(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION))
                },
                onCoordinate = { showCoordinate = true },
                onClearArea = {
                    areaMode = "all"
                    searchMode = "direct"
                    panelOpen = false
                    query = ""
                    division = ""
                    district = ""
                    upazila = ""
                    type = ""
                    onlyOpen = false
                    page = 0
                },
                onQuery = { query = it; page = 0 },
                onMode = { searchMode = it; division = ""; district = ""; upazila = ""; type = ""; onlyOpen = false; page = 0 },
                onDivision = { division = it; district = ""; upazila = ""; page = 0 },
                onDistrict = { district = it; upazila = ""; page = 0 },
                onUpazila = { upazila = it; page = 0 },
                onType = { type = it; page = 0 },
                onOpen = { onlyOpen = it; page = 0 },
                onRadius = { radius = it; page = 0 },
                onChoice = { choice = it },
                onClearDistrict = { district = ""; upazila = ""; page = 0 },
                apply = { panelOpen = false },
            )
        }
        // Any search or area-load failure shows this message instead of the results title.
        item { if (error) Text(DText(prefs,"স্থান চেনা যায়নি। একটু পরে আবার চেষ্টা করুন।","Could not identify the location. Please try again.","आम चलब रूखे कुछ पहिंचानिबेमोर נSupported."))
            else Text(discoverResultTitle(prefs), style = MaterialTheme.typography.titleMedium, modifier = Modifier.testTag("dir_results_title")) }
        // Shows the loading text while a search runs; afterwards it shows a count line built from
        // the total and a subtitle of the active filters, with a nested nearby count line as that
        // subtitle's extra part when nearby mode has a location result.
        item { Text(if (loading) DText(prefs,"স্থানীয় তথ্য খোঁজা হচ্ছে।","Searching local information.","加载ったけども確認するたす。") else discoveryCountText(prefs, loaded.total, locationResult(coordinate) && areaMode == "nearby",DText(prefs,"কাছের তথ্য","Nearby results","近い الليteratureubersicht"), searchSubtitle(prefs, searchMode, query, division, district, upazila, type, if (locationResult(coordinate) && areaMode == "nearby") discoveryCountText(prefs, loaded.total, true, DText(prefs,"কাছের তথ্য","Nearby results","近い الليteratureubersicht"), searchSubtitle(prefs, searchMode, query, division, district, upazila, type, null)) else null)),
            style = MaterialTheme.typography.bodyLarge, modifier = Modifier.testTag("dir_empty")) }
        // The "Nearby results" header appears only when the coordinate counts as a location result
        // and the mode is nearby.
        if (locationResult(coordinate) && areaMode == "nearby") item { Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), elevation = CardDefaults.cardElevation(2.dp)) { Text(DText(prefs,"কাছের ফলাফল","Nearby results","近い results"), Modifier.padding(14.dp), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold) } }
        // Every item on the page is listed only when lookupQuality of the items equals the
        // localized "high" label; otherwise the first three are listed. Stable ids let Compose
        // keep each card's state when the list changes.
        items(if (lookupQuality(prefs, loaded.items)==DText(prefs,"বেশি","High","उच्च")) loaded.items else loaded.items.take(3), key = { it.id }) { item ->
            DirectoryCard(prefs, item) { panel ->
                when (panel) {
                    "context" -> contexts()
                    "visit" -> careVisit()
                    "guide" -> workerGuide()
                    "type" -> service("care")
                    else -> service(item.id)
                }
            }
        }
        // The paging row is hidden when the search returned nothing.
        if (loaded.total > 0) item { Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Steps back from the page the search reported, not from the local page value, and
            // never goes below 0; the list then scrolls back to the top.
            Button(onClick = { page = maxOf(0, loaded.page - 1); scope.launch { listState.animateScrollToItem(0) } }, enabled = loaded.page > 0, modifier = Modifier.weight(1f)) { Text(nearbyText(prefs,"previous")) }
            // Next is enabled while another page exists; for example with 3 pages it is enabled on
            // pages 0 and 1 and disabled on page 2.
            OutlinedButton(onClick = { page = loaded.page + 1; scope.launch { listState.animateScrollToItem(0) } }, enabled = loaded.page + 1 < loaded.pages, modifier = Modifier.weight(1f)) { Text(nearbyText(prefs,"next")) }
        } }
        // ACTION_DIAL only opens the dialer with the number filled in; the user still has to place
        // the call.
        item { val dialContext = LocalContext.current; Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer), shape = RoundedCornerShape(10.dp)) { Column(Modifier.padding(14.dp)) { Text(DText(prefs,"জরুরি মুহূর্তে (CNG, ধাক্কা বা হিংসা) সরাসরি 999 কল করুন।","In an emergency (a CNG collision, push or assault), call 999 directly.","In an emergency (a CNG collision, push or assault), call 999 directly."), fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onErrorContainer); TextButton(onClick = { dialContext.startActivity(Intent(Intent.ACTION_DIAL, "tel:999".toUri()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }) { Text(DText(prefs,"999 কল করুন","Call 999","कॉल करुनी 999")) } } } }
    }
    // Opens the picker for the field named by choice. District values are limited to the chosen
    // division when one is set, upazila values to the chosen district, and radius uses a fixed
    // kilometre list. District labels add the Bengali name and radius labels add "km". Picking a
    // non-blank type also turns on the open-only filter. Any pick resets page to 0 and closes the
    // picker.
    if (choice.isNotEmpty()) { val values = when (choice) { "division" -> areas.map { it.division }.filter { it.isNotBlank() }.distinct().sorted(); "district" -> areas.filter { division.isBlank() || it.division == division }.map { it.district }.filter { it.isNotBlank() }.distinct().sorted(); "upazila" -> areas.filter { it.district == district }.map { it.upazila }.filter { it.isNotBlank() }.distinct().sorted(); "type" -> types; else -> listOf("5","10","25","50","100","250") }; val labels = { value: String -> when (choice) { "district" -> areas.find { it.district == value }?.let { if (prefs.bengali) "${it.districtBn} ($value)" else "$value · ${it.districtBn}" } ?: value; "radius" -> "$value km"; else -> value } }; DirectoryChoice(values, choice != "radius", { choice = "" }, labels) { value -> when (choice) { "radius" -> radius = value.toInt(); "upazila" -> upazila = value; "type" -> { type = value; if (value.isNotBlank()) onlyOpen = true }; "district" -> { district = value; upazila = "" }; "division" -> { division = value; district = ""; upazila = "" } }; page = 0; choice = "" } }
    // A typed point first cancels any running fix, so a GPS result arriving later cannot replace
    // it; like a fix, it switches to nearby mode, where the search uses it.
    if (showCoordinate) DirectoryCoordinateDialog({showCoordinate=false}) { point -> cancelFix(); coordinate=point; manual=null; locationFailed=false; page=0; areaMode="nearby"; showCoordinate=false }
}

/**
 * Summary card: a status text beside the near-me button, which starts the same permission flow as
 * the search panel.
 */
@Composable
private fun DirectoryDiscovery(prefs: UserPreferences, overviewCount: Int?, searching: Boolean, locating: Boolean, nearby: Boolean, nearbyCount: Int, onUseLocation: () -> Unit) {
    Card(Modifier.fillMaxWidth().testTag("dir_discover"), shape = RoundedCornerShape(10.dp), elevation = CardDefaults.cardElevation(3.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(11.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) { Text(DText(prefs,"সাপোর্ট খুঁজুন","Find support","सहयोग खोजें"), fontWeight = FontWeight.SemiBold); Text(DText(prefs,"টাইপ, অঞ্চল/এলাকা কিংবা অবস্থান ব্যবহার করুন। না বুঝলে কর্মীকে জিজ্ঞেস করুন।","Use type, region/area or location. If it is not clear, ask your worker.","Use type, region/area or location. If it is not clear, ask your worker.")) }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Status priority: the "…" marker while locating or searching, then the nearby
                // count in nearby mode, otherwise the overall count, which is null when no search
                // is allowed.
                Surface(color = MaterialTheme.colorScheme.surfaceVariant, shape = RoundedCornerShape(10.dp), modifier = Modifier.weight(1f)) { Row(Modifier.padding(13.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) { Text(if (locating || searching) "…" else if (nearby) loaded_nearby_count(prefs, nearbyCount) else discoveryCountText(prefs, overviewCount, nearby, DText(prefs,"কাছের তথ্য","Nearby results","近い info"), DText(prefs,"কাছের তথ্য খুঁজে বের করুন","Find nearby information","近い info खोजो")), color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2, modifier = Modifier.testTag("dir_nearby_status")) } }
                // The button is disabled during a fix so that a second permission request cannot
                // start, and its accessibility description changes to match.
                Button(onClick = onUseLocation, enabled=!locating, modifier = Modifier.weight(.76f).semantics { contentDescription = if(locating) DText(prefs,"অবস্থান খোঁজা হচ্ছে","Getting location","Getting location") else DText(prefs,"আমার কাছে কী আছে খুঁজন","Find what is near me","我के पास क्या है खोजो") }) { Text("📍", modifier = Modifier.padding(end = 8.dp)); Text(DText(prefs,"আমার কাছে","Near me","Near me"), textAlign = TextAlign.Center) }
            }
        }
    }
}

/*
 * Runs the nearby-directory location request for a Compose screen, holding all of its state in
 * MutableState and MutableIntState holders passed in by the caller. requestFix starts a coroutine
 * that asks DirectoryLocation for one fix. onPermissionsResult restarts that request after a
 * permission prompt, and locationLifecycleEffect ties it to the screen lifecycle. A shared integer
 * generation is the token that keeps them consistent. cancelFix advances it, and each coroutine
 * captures the value it started with, so results, failures and busy-flag resets from a superseded
 * request are dropped.
 */
/**
 * One-line accessors that read or write the holder they are given; any write makes Compose
 * recompose the readers of that holder.
 */
private fun mode(state: MutableState<String>): String = state.value
private fun query(state: MutableState<String>): String = state.value
private fun isSearching(state: MutableState<Boolean>): Boolean = state.value
private fun setSearching(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun isLocating(state: MutableState<Boolean>): Boolean = state.value
private fun setLocating(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun selectedTab(state: MutableState<String>): String = state.value
private fun sortOrder(state: MutableState<String>): String = state.value
private fun filterText(state: MutableState<String>): String = state.value
private fun regionCode(state: MutableState<String>): String = state.value
private fun countryCode(state: MutableState<String>): String = state.value
private fun isLoading(state: MutableState<Boolean>): Boolean = state.value
private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
/**
 * These read intValue, so the primitive int is read without boxing.
 */
private fun pageIndex(state: MutableIntState): Int = state.intValue
private fun tabIndex(state: MutableIntState): Int = state.intValue
private fun regionIndex(state: MutableIntState): Int = state.intValue
private fun areas(state: MutableState<List<DirectoryArea>>): List<DirectoryArea> = state.value
private fun labels(state: MutableState<List<String>>): List<String> = state.value
private fun page(state: MutableState<DirectoryPage>): DirectoryPage = state.value
private fun isOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun isExpandedMap(state: MutableState<Boolean>): Boolean = state.value
private fun setExpandedMap(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun title(state: MutableState<String>): String = state.value
private fun origin(state: MutableState<DirectoryPoint?>): DirectoryPoint? = state.value
private fun accuracy(state: MutableState<Float?>): Float? = state.value
private fun isAwaitingLocation(state: MutableState<Boolean>): Boolean = state.value
private fun setAwaitingLocation(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun isLocationBusy(state: MutableState<Boolean>): Boolean = state.value
private fun setLocationBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun isLocationFailed(state: MutableState<Boolean>): Boolean = state.value
private fun setLocationFailed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun locationJob(state: MutableState<Job?>): Job? = state.value
private fun isAwaitingPermission(state: MutableState<Boolean>): Boolean = state.value
private fun setAwaitingPermission(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
/**
 * Reads the current request generation, the token that requestFix captures and compares against
 * when a fix or failure arrives.
 */
private fun locationGeneration(state: MutableIntState): Int = state.intValue
private fun setLocationGeneration(state: MutableIntState, value: Int) { state.intValue = value }
private fun setLocationJob(state: MutableState<Job?>, value: Job?) { state.value = value }
private fun setOrigin(state: MutableState<DirectoryPoint?>, value: DirectoryPoint?) { state.value = value }
private fun setAccuracy(state: MutableState<Float?>, value: Float?) { state.value = value }

/** Invalidates any pending location request: bumps the generation so a late result is
 *  ignored, stops waiting for permission, cancels the running job and clears the busy flag. */
private fun cancelFix(
    generation: MutableIntState,
    awaitingPermission: MutableState<Boolean>,
    job: MutableState<Job?>,
    locationBusy: MutableState<Boolean>,
) {
    setLocationGeneration(generation, locationGeneration(generation) + 1)
    setAwaitingPermission(awaitingPermission, false)
    locationJob(job)?.cancel()
    // Clearing the reference means a second cancelFix finds no job and only advances the
    // generation again.
    setLocationJob(job, null)
    setLocationBusy(locationBusy, false)
}
// Starts a one-shot location request; a result from an outdated generation is ignored.
private fun requestFix(
    owner: LifecycleOwner,
    scope: CoroutineScope,
    modeState: MutableState<String>,
    generationState: MutableIntState,
    awaitingState: MutableState<Boolean>,
    jobState: MutableState<Job?>,
    busyState: MutableState<Boolean>,
    originState: MutableState<DirectoryPoint?>,
    accuracyState: MutableState<Float?>,
    failedState: MutableState<Boolean>,
    location: DirectoryLocation,
    pageState: MutableIntState,
) {
    // Requests only run while mode is "nearby" and the owner is at least STARTED; otherwise this
    // returns without touching any state.
    if (mode(modeState) != "nearby" ||
        !owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    ) return
    // Any earlier request is invalidated first, so the generation read on the next line belongs to
    // this request alone.
    cancelFix(generationState, awaitingState, jobState, busyState)
    val generation = locationGeneration(generationState)
    // Stale origin, accuracy and failure values are cleared before the new request starts.
    setOrigin(originState, null)
    setAccuracy(accuracyState, null)
    setLocationFailed(failedState, false)
    setLocationJob(jobState, scope.launch {
        // Busy is set inside the coroutine, so it becomes true only once the launched block begins
        // running.
        setLocationBusy(busyState, true)
        try {
            val fix = location.once()
            // The result is applied only if no cancelFix ran meanwhile (generation unchanged),
            // mode is still "nearby" and the screen is still STARTED; otherwise the fix is
            // discarded silently.
            if (generation == locationGeneration(generationState) &&
                mode(modeState) == "nearby" &&
                owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
            ) {
                // A null fix stores a null origin and accuracy and marks the request as failed,
                // and the page index goes back to 0 either way.
                setOrigin(originState, fix?.point)
                setAccuracy(accuracyState, fix?.accuracyMeters)
                setLocationFailed(failedState, fix == null)
                setFacilityPageIndex(pageState, 0)
            }
        } catch (e: CancellationException) {
            // Rethrowing cancellation lets the coroutine end as cancelled instead of falling into
            // the generic catch and being recorded as a failure.
            throw e
        } catch (
            @Suppress("TooGenericExceptionCaught", "SwallowedException") e: Exception,
        ) {
            // Failures are reported only for the current generation, so an exception from a
            // superseded request leaves the newer request's state alone.
            if (generation == locationGeneration(generationState)) {
                setLocationFailed(failedState, true)
            }
        } finally {
            // The busy flag is cleared only by the request that still owns it; a superseded
            // request leaves it to cancelFix or to the newer request.
            if (generation == locationGeneration(generationState)) {
                setLocationBusy(busyState, false)
            }
        }
    })
}
private fun onPermissionsResult(
    owner: LifecycleOwner,
    location: DirectoryLocation,
    awaitingState: MutableState<Boolean>,
    modeState: MutableState<String>,
    scope: CoroutineScope,
    generationState: MutableIntState,
    jobState: MutableState<Job?>,
    busyState: MutableState<Boolean>,
    originState: MutableState<DirectoryPoint?>,
    accuracyState: MutableState<Float?>,
    failedState: MutableState<Boolean>,
    pageState: MutableIntState,
    it: Map<String, Boolean>,
) {
    // This is evaluated before the awaiting flag is cleared, because clearing it first would
    // always make it false.
    val shouldRequest = isAwaitingPermission(awaitingState) &&
        mode(modeState) == "nearby" &&
        owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    // The awaiting flag is cleared for every result, including results that arrive after mode
    // changed or the screen stopped.
    setAwaitingPermission(awaitingState, false)
    if (shouldRequest) {
        // Whether to proceed is decided by location.permitted(), not by the granted map passed in.
        if (location.permitted()) {
            requestFix(
                owner,
                scope,
                modeState,
                generationState,
                awaitingState,
                jobState,
                busyState,
                originState,
                accuracyState,
                failedState,
                location,
                pageState,
            )
        } else {
            // A refusal is recorded as a failed request, and busy is cleared, because no coroutine
            // will run to reset it.
            setLocationFailed(failedState, true)
            setLocationBusy(busyState, false)
        }
    }
}
private fun locationLifecycleEffect(
    owner: LifecycleOwner,
    generationState: MutableIntState,
    awaitingState: MutableState<Boolean>,
    jobState: MutableState<Job?>,
    busyState: MutableState<Boolean>,
    originState: MutableState<DirectoryPoint?>,
    accuracyState: MutableState<Float?>,
    awaitingLocationState: MutableState<Boolean>,
    effectScope: DisposableEffectScope,
): DisposableEffectResult {
    // Drops any pending location request and the last fix when the screen stops,
    // and cancels the request when the effect leaves the composition.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_STOP) {
            // Stopping invalidates any request in flight and also drops the last fix, so the
            // screen must ask again after it restarts.
            cancelFix(generationState, awaitingState, jobState, busyState)
            setOrigin(originState, null)
            setAccuracy(accuracyState, null)
            // Also clears the awaiting-location flag, which cancelFix does not touch.
            setAwaitingLocation(awaitingLocationState, false)
        }
    }
    owner.lifecycle.addObserver(observer)
    // Disposal removes the observer before cancelling, so no further lifecycle event can reach
    // these holders once the effect leaves the composition.
    return effectScope.onDispose {
        owner.lifecycle.removeObserver(observer)
        cancelFix(generationState, awaitingState, jobState, busyState)
    }
}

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
    val profile by model.prefs.collectAsState()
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
            Text(stringResource(R.string.ms_services_short))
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
                }, modifier = Modifier.weight(1F).heightIn(min = 48.dp)) { Text(stringResource(R.string.dir_indirect)) }
            }
        }
        item {
            Text(stringResource(R.string.availability_note))
        }
        item {
            Panel(Modifier, true) {
                Text(stringResource(R.string.step10_start_here), style = MaterialTheme.typography.titleMedium)
                OutlinedButton(onClick = onCareVisit, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("care_visit_entry")) { Text(stringResource(R.string.step10_care_visit)) }
                OutlinedButton(onClick = onWorkerGuide, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("worker_guide_entry")) { Text(stringResource(R.string.step10_worker_guide)) }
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
                ) { Text(stringResource(R.string.a07_use_profile_area)) }
                // Stays visible after a failed match until another press succeeds or the
                // active-filter clear button resets it.
                if (areaMismatch) {
                    Text(stringResource(R.string.step10_area_mismatch))
                }
            }
        }
        if (scopeMode == "indirect") {
            item {
                Text(stringResource(R.string.dir_indirect), fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.dir_support_no_gps))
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
                    OutlinedButton(onClick = { openSheet = "category" }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("directory_filter_category")) { Text(category.ifBlank { stringResource(R.string.all_categories) }) }
                    OutlinedButton(onClick = { openSheet = "division" }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("directory_filter_division")) { Text(division.ifBlank { stringResource(R.string.dir_division) }) }
                    OutlinedButton(onClick = { openSheet = "district" }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("directory_filter_district")) { Text(distId.ifBlank { stringResource(R.string.dir_district) }) }
                    OutlinedButton(onClick = { openSheet = "upazila" }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("directory_filter_upazila")) { Text(upazilaId.ifBlank { stringResource(R.string.dir_upazila) }) }
                    // Clears category, location filters and scope together, but keeps the search
                    // text and any nearby origin.
                    OutlinedButton(onClick = {
                        category = ""; division = ""; distId = ""; upazilaId = ""; ward = ""; scopeMode = ""; page = 0
                    }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text(stringResource(R.string.filters)) }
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
                OutlinedButton(onClick = { division = ""; distId = ""; upazilaId = ""; ward = ""; page = 0; areaMismatch = false }, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text(stringResource(R.string.filters)) }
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
                    OutlinedButton(onClick = { fixRequested = true }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.dir_retry)) }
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
                        }) { Text(stringResource(R.string.dir_clear_location)) }
                        OutlinedButton(onClick = { openSheet = "radius" }) { Text(stringResource(R.string.dir_radius) + ": " + stringResource(R.string.dir_radius_value, radiusKm)) }
                    } else Text(stringResource(if (distId.isNotBlank()) R.string.dir_area_fallback else R.string.dir_need_area))
                }
            }
        }
        item {
            Text(stringResource(R.string.search_services), style = MaterialTheme.typography.titleMedium)
        }
        item {
            Text(stringResource(R.string.availability_note), style = MaterialTheme.typography.bodySmall)
        }
        // Loading takes precedence over failure, and failure over results. While loading, the
        // previous results are hidden.
        if (loading) {
            item {
                Panel { Text(stringResource(R.string.dir_loading)) }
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
                        }, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text(stringResource(R.string.step10_clear_filters)) }
                    }
                }
            }
            // Rows are keyed by facility id, so ids must be unique within one page.
            items(result.facilities, key = { it.id }) { item ->
                Card(shape = MaterialTheme.shapes.small, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("directory_row_${item.id}")) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(item.name, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                        Button(onClick = { onOpen(item.id) }, modifier = Modifier.heightIn(min = 48.dp).testTag("open_facility_${item.id}")) { Text(stringResource(R.string.service_details)) }
                    }
                }
            }
            item {
                Column {
                    if (page > 0) {
                        // The scroll to the top starts right away, before the new page's search
                        // finishes. coerceAtLeast keeps page from going below 0.
                        OutlinedButton(onClick = { page = (page - 1).coerceAtLeast(0); scope.launch { lazyState.scrollToItem(0) } }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.dir_prev)) }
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
            Text(stringResource(R.string.national_support), style = MaterialTheme.typography.titleMedium)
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
                        Text(item.name.text(profile.bengali), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                        Text(item.number)
                        Text(item.access.text(profile.bengali))
                    }
                    // Slashes in the route are replaced with underscores in the test tag, so "a/b"
                    // becomes "open_a_b".
                    Button(onClick = { onOpen("service/${item.id}") }, Modifier.heightIn(min = 48.dp).testTag("open_service_${item.id}")) { Text(stringResource(R.string.service_details)) }
                }
            }
        }
        item {
            OutlinedButton(onClick = onAreaGuide, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
                // Shows the area title in the profile's language, or the need-area label when no
                // area is given.
                Text(area?.upazila?.text(profile.bengali) ?: stringResource(R.string.dir_need_area))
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

/*
 * Renders a national directory browser in Compose: division, district, upazila and type filter
 * buttons, optional lists for picking each filter directly, a paged result list, and a detail
 * dialog. All filter values live in saveable string states that the buttons display and the row
 * cards overwrite. Each pick clears the narrower filters, switches the mode to "search" and calls
 * onRefresh. Paging rows and the detail dialog share one DirectoryPagingState, whose index and
 * detailVisible fields link a tapped row to the dialog.
 */
@Composable
fun NationalDirectoryScreen(reload: Boolean, onReloaded: () -> Unit, onRefresh: () -> Unit) {
    // As lateinit locals, these are declared again on every recomposition, so each must be
    // assigned before the LazyColumn below reads it.
    lateinit var divisionRows: SnapshotStateList<KeyValueRow>
    lateinit var districtRows: SnapshotStateList<KeyValueRow>
    lateinit var upazilaRows: SnapshotStateList<KeyValueRow>
    lateinit var directoryPaging: DirectoryPagingState

    // Blank means no filter, and the buttons then show the dir_any label. rememberSaveable keeps
    // these values across configuration changes.
    val divisionState = rememberSaveable { mutableStateOf("") }
    val districtState = rememberSaveable { mutableStateOf("") }
    val upazilaState = rememberSaveable { mutableStateOf("") }
    val typeState = rememberSaveable { mutableStateOf("") }
    // Sort is reset to "asc" by every row pick below, so a new filter always starts ascending.
    val sortState = rememberSaveable { mutableStateOf("asc") }
    // Both "direct" and "search" are used as values. The four pick lists and the chip appear only
    // in "direct" mode.
    val filterKind = rememberSaveable { mutableStateOf("direct") }

    // The filter buttons set this to the name of their field, and every pick resets it to blank.
    val activeField = rememberSaveable { mutableStateOf("") }
    val expanded = rememberSaveable { mutableStateOf(true) }

    // Unlike the saveable filter strings, this list uses plain remember, so its contents do not
    // survive recreation.
    val typeRows = remember { mutableStateListOf<KeyValueRow>() }
    val chipIndex = rememberSaveable { mutableIntStateOf(0) }

    // Placed outside the LazyColumn, so it does not scroll with the list, and it shares the same
    // filterKind state.
    DirectoryFilterKindRow(filterKind = filterKind)

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            DirectoryBrowseModeChoices(
                filterKind = filterKind,
                typeState = typeState,
                chipIndex = chipIndex,
                activeField = activeField
            )
        }

        item {
            // Each button only records which field is active. The current value is shown in the
            // label.
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier) {
                OutlinedButton(
                    onClick = { activeField.value = "division" },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("directory_division")
                ) {
                    Text(stringResource(R.string.dir_division) + ": " + divisionState.value.ifBlank { stringResource(R.string.dir_any) })
                }
                OutlinedButton(
                    onClick = { activeField.value = "district" },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("directory_district")
                ) {
                    Text(stringResource(R.string.dir_district) + ": " + districtState.value.ifBlank { stringResource(R.string.dir_any) })
                }
                // Enabled only once a district is chosen. A division pick blanks the district,
                // which disables this button again.
                OutlinedButton(
                    onClick = { activeField.value = "upazila" },
                    enabled = districtState.value.isNotBlank(),
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("directory_upazila")
                ) {
                    Text(stringResource(R.string.dir_upazila) + ": " + upazilaState.value.ifBlank { stringResource(R.string.dir_any) })
                }
                OutlinedButton(
                    onClick = { activeField.value = "type" },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                ) {
                    Text(stringResource(R.string.dir_type) + ": " + typeState.value.ifBlank { stringResource(R.string.dir_any) })
                }
                // Collapsing or expanding also blanks the type filter and resets chipIndex to 0.
                // While collapsed, all four pick lists are hidden.
                if (filterKind.value == "direct") {
                    FilterChip(
                        selected = expanded.value,
                        onClick = {
                            expanded.value = !expanded.value
                            typeState.value = ""
                            chipIndex.value = 0
                        },
                        label = { Text(stringResource(R.string.dir_direct)) },
                    )
                }
            }
        }

        // Every pick list is keyed by primaryKey. LazyColumn requires keys to be unique across the
        // whole list, so the same key in two lists, or twice in one, is not allowed.
        if (expanded.value && filterKind.value == "direct") {
            // Picking a division cascades downward. With district "Y" and upazila "Z" set,
            // choosing division "X" blanks both, and the upazila button turns disabled.
            items(divisionRows, key = { it.primaryKey }) { row ->
                DirectoryRowCard(
                    title = row.title,
                    subtitle = row.subtitle,
                    onClick = {
                        divisionState.value = row.primaryKey
                        districtState.value = ""
                        upazilaState.value = ""
                        sortState.value = "asc"
                        filterKind.value = "search"
                        activeField.value = ""
                        expanded.value = true
                        onRefresh()
                    },
                )
            }
        }

        if (expanded.value && filterKind.value == "direct") {
            // A district pick keeps the division and clears only the upazila.
            items(districtRows, key = { it.primaryKey }) { row ->
                DirectoryRowCard(
                    title = row.title,
                    subtitle = row.subtitle,
                    onClick = {
                        districtState.value = row.primaryKey
                        upazilaState.value = ""
                        sortState.value = "asc"
                        filterKind.value = "search"
                        activeField.value = ""
                        expanded.value = true
                        onRefresh()
                    },
                )
            }
        }

        if (expanded.value && filterKind.value == "direct") {
            // An upazila pick leaves the broader filters unchanged. Setting the mode to "search"
            // hides these lists on the next composition.
            items(upazilaRows, key = { it.primaryKey }) { row ->
                DirectoryRowCard(
                    title = row.title,
                    subtitle = row.subtitle,
                    onClick = {
                        upazilaState.value = row.primaryKey
                        sortState.value = "asc"
                        filterKind.value = "search"
                        activeField.value = ""
                        expanded.value = true
                        onRefresh()
                    },
                )
            }
        }

        if (expanded.value && filterKind.value == "direct") {
            // A type pick does not touch the area filters. It only replaces typeState before the
            // refresh.
            items(typeRows, key = { it.primaryKey }) { row ->
                DirectoryRowCard(
                    title = row.title,
                    subtitle = row.subtitle,
                    onClick = {
                        typeState.value = row.primaryKey
                        sortState.value = "asc"
                        filterKind.value = "search"
                        activeField.value = ""
                        expanded.value = true
                        onRefresh()
                    },
                )
            }
        }

        item {
            Text(stringResource(R.string.availability_note), style = MaterialTheme.typography.bodySmall)
        }
        // A tap stores the row's position in the paging state and opens the detail dialog. The
        // dialog reads that index instead of being passed the row.
        itemsIndexed(directoryPaging.rows) { index, row ->
            DirectoryRowCard(
                title = row.title,
                subtitle = row.subtitle,
                onClick = {
                    directoryPaging.index = index
                    directoryPaging.detailVisible = true
                },
            )
        }
        // This check and the next one are exclusive, so exactly one of the empty text or the
        // paging footer is shown.
        if (directoryPaging.rows.isEmpty()) {
            item {
                Text(
                    stringResource(R.string.no_results),
                    modifier = Modifier.padding(vertical = 16.dp),
                )
            }
        }

        if (directoryPaging.rows.isNotEmpty()) {
            item {
                NationalDirectoryPagingFooter(paging = directoryPaging)
            }
        }
    }

    // Drawn after the LazyColumn, so it overlays the list. Dismissing clears only the visibility
    // flag and leaves the stored index as it was.
    if (directoryPaging.detailVisible) {
        NationalDirectoryDetailDialog(
            directoryPaging = directoryPaging,
            onDismiss = { directoryPaging.detailVisible = false },
        )
    }
}

/*
 * Helpers for a Compose directory screen: a location button that either requests a fix or asks for
 * permission, paging buttons that move a shared page index and scroll the list back to the top, an
 * area row showing the chosen upazila and district, and a filterable choice dialog. All page, flag
 * and text state lives in MutableState holders owned by the caller and passed in. In the dialog,
 * one remembered filter string is written by the text field and read by the item list, so each
 * keystroke re-filters the choices.
 */
private fun nationalDirectoryPrevious(
    scope: CoroutineScope,
    pageIndex: MutableIntState,
    listState: LazyListState,
) {
    // No bound is applied here, so from index 0 this yields -1; keeping the index in range is left
    // to the caller.
    setPageNumber(pageIndex, pageIndex(pageIndex) - 1)
    // scrollToItem suspends, so it runs in the given scope; it brings each new page into view from
    // its first row.
    scope.launch { listState.scrollToItem(0) }
}

private fun nationalDirectoryNext(
    scope: CoroutineScope,
    pageIndex: MutableIntState,
    listState: LazyListState,
) {
    // Same as the previous-page step but one page forward, with no upper bound checked here.
    setPageNumber(pageIndex, pageIndex(pageIndex) + 1)
    scope.launch { listState.scrollToItem(0) }
}

@Composable private fun LazyItemScope.AreaItem(area: Area?, onEdit: () -> Unit, state: State<UserPreferences>) {
    val editLabel = stringResource(R.string.area_edit)
    // Both names use the same bengali preference, giving text such as "upazila, district", and a
    // null area shows the no-area string instead.
    val areaText = area?.let { "${it.upazila.text(nationalPreferences(state).bengali)}, ${it.district.text(nationalPreferences(state).bengali)}" } ?: stringResource(R.string.area_none)
    PreferenceLink(editLabel, areaText, "choose_area", onEdit)
}

@Composable private fun DirectoryChoice(
    values: List<String>,
    includeAll: Boolean,
    close: () -> Unit,
    label: (String) -> String,
    select: (String) -> Unit,
) {
    // The filter starts empty, so every value shows at first; being remembered, it resets whenever
    // the dialog leaves composition.
    val filterState = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton({ close() }, content = ComposableSingletonsDirectoryScreens.closeButtonContent) },
        title = { Text(stringResource(R.string.choose)) },
        text = { DirectoryChoiceContent(includeAll, select, values, label, filterState) },
    )
}

private fun directoryChoiceFilter(state: MutableState<String>): String = state.value

@Composable private fun DirectoryChoiceContent(includeAll: Boolean, select: (String) -> Unit, values: List<String>, label: (String) -> String, filterState: MutableState<String>) {
    Column {
        OutlinedTextField(
            value = directoryChoiceFilter(filterState),
            onValueChange = { setChoice(filterState, it) },
            label = ComposableSingletonsDirectoryScreens.searchLabel,
            singleLine = true,
        )
        // The list is capped at 360 dp so that a long list scrolls inside the dialog instead of
        // making the dialog taller.
        LazyColumn(Modifier.heightIn(max = 360.dp)) { directoryChoiceItems(includeAll, select, values, label, filterState) }
    }
}

// An optional "all" entry (selects the empty value), then the values whose label contains the filter text, ignoring case.
private fun LazyListScope.directoryChoiceItems(includeAll: Boolean, select: (String) -> Unit, values: List<String>, label: (String) -> String, filterState: MutableState<String>) {
    // The all entry ignores the filter, so it still shows when no value matches.
    if (includeAll) item { TextButton({ select("") }, Modifier.fillMaxWidth()) { ComposableSingletonsDirectoryScreens.allLabel() } }
    // An empty filter keeps every value because every string contains the empty string; a filter
    // "dha" keeps a label "Dhaka" because case is ignored.
    val filtered = values.filter { label(it).contains(directoryChoiceFilter(filterState), true) }
    // Each value is its own item key, so values must be distinct, because LazyColumn throws on
    // duplicate keys.
    items(filtered.size, key = { filtered[it] }) { index ->
        directoryChoiceItemContent(filtered, select, label)(this, index)
    }
}

/*
 * Offers two Compose pieces for a directory feature. One is a dialog that turns two typed
 * coordinate strings into a DirectoryPoint and passes it to a callback. The other is a line of
 * text describing a facility's verification state. The dialog keeps its field text and error flag
 * in remembered state, and the caller shows and hides it through onClose and onSelect.
 */
@Composable
private fun DirectoryCoordinateDialog(
    onClose: () -> Unit,
    onSelect: (DirectoryPoint) -> Unit,
) {
    val latitude = remember { mutableStateOf("") }
    val longitude = remember { mutableStateOf("") }
    // Set only when a confirm press fails to build a point, and it controls whether the error text
    // appears below the fields.
    val invalid = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(
                onClick = {
                    val point = runCatching {
                        DirectoryPoint(
                            latitude.value.trim().toDouble(),
                            longitude.value.trim().toDouble(),
                        )
                    }.getOrNull()
                    if (point == null) {
                        invalid.value = true
                    } else {
                        // The dialog does not close itself here, so the caller decides what
                        // follows a chosen point.
                        onSelect(point)
                    }
                },
            ) {
                Text(stringResource(R.string.dir_locate))
            }
        },
        dismissButton = {
            TextButton(onClick = onClose) {
                Text(stringResource(R.string.done))
            }
        },
        title = { Text(stringResource(R.string.dir_manual)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = latitude.value,
                    onValueChange = { latitude.value = it.take(25) },
                    label = { Text(stringResource(R.string.dir_latitude)) },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = longitude.value,
                    onValueChange = { longitude.value = it.take(25) },
                    label = { Text(stringResource(R.string.dir_longitude)) },
                    singleLine = true,
                )
                if (invalid.value) {
                    Text(stringResource(R.string.dir_invalid_point))
                }
            }
        },
    )
}

@Composable
internal fun DirectoryVerification(facility: DirectoryFacility) {
    // The raw string must match exactly, so any other value, including a different letter case,
    // shows the unknown text. A verified facility with a null verifiedAt shows the unknown-date
    // string in its place.
    val text = when (facility.verification) {
        "verified" -> stringResource(R.string.dir_verified, facility.verifiedAt ?: stringResource(R.string.dir_date_unknown))
        "unverified" -> stringResource(R.string.dir_unverified)
        else -> stringResource(R.string.dir_unknown)
    }
    Text(text, style = MaterialTheme.typography.bodyMedium, color = indigo)
}

/*
 * Shows one directory facility by id: loads it through the view model's directory graph, then
 * renders a loading text, a retry panel, a no-results text, or a scrolling detail list. The detail
 * list covers the header, discovery caveats, address and coordinate notes, call and maps actions,
 * and provenance with dataset links. The loaded facility and the load flags are keyed to the id,
 * and bumping the retry counter relaunches the load. Private helpers turn raw codes into labels
 * and format distances, and some builds pass the distance text through a Swahili number
 * conversion.
 */
@Composable
fun DirectoryFacilityScreen(vm: WellbeingViewModel, id: String, activity: Activity) {
    val prefs = vm.prefs.collectAsStateWithLifecycle()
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
        item { facilityDetailItem(current, prefs, this) }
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
                MatriShebaButton({ dialFacility(activity, current, dialerMissing) }) {
                    Text(stringResource(R.string.call))
                }
            } ?: Text(stringResource(R.string.dir_phone_missing))
        }
        item {
            Text(stringResource(R.string.dir_maps_note))
            MatriShebaButton({ openMaps(activity, current, externalMissing) }, Modifier.fillMaxWidth()) {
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
                TextButton({ openWebsite(activity, current, externalMissing) }) {
                    Text(stringResource(R.string.source_open))
                }
                if (current.collection == "osm") {
                    TextButton({ sourceLink(activity, "https://www.openstreetmap.org/copyright", externalMissing) }) {
                        Text(stringResource(R.string.dir_license))
                    }
                }
            }
        }
    }
}

/*
 * Keeps the directory screens' remembered Compose state behind small named readers and writers,
 * draws the header of a facility's detail list, and turns a facility into phone, map and website
 * actions. Callers own the State objects, and the helpers only read or assign their value. Any
 * composable that reads the same state sees each write and recomposes. The action helpers take the
 * Activity from the caller and pass the label string through unchanged.
 */
// Header item of the facility detail list: name, type and verification state.
@Composable
private fun facilityDetailItem(
    facility: DirectoryFacility,
    state: State<UserPreferences>,
    item: LazyItemScope
) {
    val facilityRow = facility
    with(item) {
        // The name shown depends on the bengali flag of the current preferences, so changing that
        // preference redraws this header.
        Heading(facilityRow.label(facilityPreferences(state).bengali))
        Text(facilityRow.type)
        DirectoryVerification(facilityRow)
    }
}

// Read and write the remembered state of the directory screens.
private fun facilityOf(state: MutableState<DirectoryFacility>): DirectoryFacility = state.value

/**
 * Reads intValue, which holds a primitive Int without boxing; the page, tab and refresh-count
 * setters below use the same field.
 * (pageIndex itself is declared once, above.)
 */

/**
 * The call and map prompts have separate flags, so showing one does not hide the other; each must
 * be set back to false on its own.
 */
private fun isCallPromptShown(state: MutableState<Boolean>): Boolean = state.value

private fun setCallPromptShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isMapPromptShown(state: MutableState<Boolean>): Boolean = state.value

private fun setMapPromptShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun dialFacility(activity: Activity, facility: DirectoryFacility, label: String) {
    // Passes the facility's phone field as stored, with no formatting or empty check here.
    dial(activity, facility.phone, label)
}

private fun openMaps(activity: Activity, facility: DirectoryFacility, label: String) {
    // Unlike the website action, the maps link is built from the whole facility by
    // DirectoryLinks.maps rather than read from a single field.
    sourceLink(activity, DirectoryLinks.maps(facility), label)
}

private fun openWebsite(activity: Activity, facility: DirectoryFacility, label: String) {
    sourceLink(activity, facility.url, label)
}

/**
 * Both preference readers return the same current snapshot, neither copying nor filtering it.
 */
private fun facilityPreferences(state: State<UserPreferences>) = state.value

private fun nationalPreferences(state: State<UserPreferences>) = state.value

private fun setFacility(state: MutableState<DirectoryFacility>, facility: DirectoryFacility) {
    // Replaces the whole facility object; no fields are merged from the previous value.
    state.value = facility
}

private fun setFacilityPageIndex(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setRegion(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setArea(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSearchText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSelectedPlace(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSelectedFacility(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSelectedCategory(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSelectedLabel(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPageNumber(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setTotalPages(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setSelectedTab(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setAreas(state: MutableState<List<DirectoryArea>>, value: List<DirectoryArea>) {
    state.value = value
}

private fun setLabels(state: MutableState<List<String>>, value: List<String>) {
    state.value = value
}

private fun setPage(state: MutableState<DirectoryPage>, value: DirectoryPage) {
    state.value = value
}

/**
 * The coordinate and the latitude and longitude texts are stored as plain strings, with no parsing
 * or range check on write.
 */
private fun setSelectedCoordinate(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPoint(state: MutableState<DirectoryPoint>, value: DirectoryPoint) {
    state.value = value
}

private fun setZoom(state: MutableState<Float>, value: Float) {
    state.value = value
}

/**
 * The parameter is a non-null Job, so this setter never clears the state back to null, and it does
 * not cancel a job already stored.
 */
private fun setJob(state: MutableState<Job?>, value: Job) {
    state.value = value
}

private fun setRefreshCount(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setChoice(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setLatText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setLngText(state: MutableState<String>, value: String) {
    state.value = value
}

/*
 * Pieces the directory screens call: the bilingual text picker, the area bar, the search panel,
 * the result card and the summary texts of the first screen; the query and result types of the
 * second; the rows, paging state and dialogs of the third.
 */
/** The text for the chosen language; the third argument is never shown. */
private fun DText(prefs: UserPreferences, bn: String, en: String, @Suppress("UNUSED_PARAMETER") third: String): String = if (prefs.bengali) bn else en

@Composable
private fun LazyItemScope.AreaBar(prefs: UserPreferences, area: Area?, onEditArea: () -> Unit, service: (String) -> Unit) {
    val services = (LocalContext.current.applicationContext as WellbeingApp).graph.catalogue.services.filter { area != null && it.areaId == area.id }
    Column {
        AreaItem(area, onEditArea, rememberUpdatedState(prefs))
        // The checked services of the chosen area, each opening its details.
        services.forEach { TextButton({ service(it.id) }, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text(it.name.text(prefs.bengali) + " · " + it.number) } }
    }
}

@Composable
private fun discoverResultTitle(@Suppress("UNUSED_PARAMETER") prefs: UserPreferences): String = stringResource(R.string.dir_discovery)

/** The count and its label, or the label alone before any search; extra follows on its own line. */
private fun discoveryCountText(@Suppress("UNUSED_PARAMETER") prefs: UserPreferences, count: Int?, @Suppress("UNUSED_PARAMETER") nearby: Boolean, label: String, extra: String?): String =
    (if (count == null) label else "$count · $label") + (extra?.let { "\n$it" } ?: "")

/** The active filters, joined in reading order. */
@Composable
private fun searchSubtitle(prefs: UserPreferences, mode: String, query: String, division: String, district: String, upazila: String, type: String, extra: String?): String =
    (listOf(stringResource(if (mode == "indirect") R.string.dir_indirect else R.string.dir_direct), query.takeIf { it.isNotBlank() }?.let { "\"$it\"" }, division, district, upazila, type)
        .filter { !it.isNullOrBlank() } + listOfNotNull(extra)).joinToString(" · ")

private fun locationResult(point: DirectoryPoint?): Boolean = point != null

/** High when at most half of the rows carry review flags; the label is in the chosen language. */
private fun lookupQuality(prefs: UserPreferences, items: List<DirectoryFacility>): String =
    if (items.count { it.flags.isNotBlank() } * 2 <= items.size) DText(prefs, "বেশি", "High", "") else DText(prefs, "কম", "Low", "")

@Composable
private fun nearbyText(@Suppress("UNUSED_PARAMETER") prefs: UserPreferences, key: String): String = stringResource(if (key == "previous") R.string.dir_prev else R.string.dir_next)

@Composable
private fun loaded_nearby_count(@Suppress("UNUSED_PARAMETER") prefs: UserPreferences, count: Int): String = "${stringResource(R.string.dir_nearby)}: $count"

/** The search panel: text, care kind, where to look (everywhere, an area, or near a point) and filters. */
@Composable
private fun DirectorySearch(
    prefs: UserPreferences, areaMode: String, searchMode: String, panelOpen: Boolean, query: String, division: String, district: String, upazila: String, type: String,
    onlyOpen: Boolean, radius: Int, coordinate: DirectoryPoint?, onOpenPanel: () -> Unit, onUseLocation: () -> Unit, onCoordinate: () -> Unit, onClearArea: () -> Unit,
    onQuery: (String) -> Unit, onMode: (String) -> Unit, onDivision: (String) -> Unit, onDistrict: (String) -> Unit, onUpazila: (String) -> Unit, onType: (String) -> Unit,
    onOpen: (Boolean) -> Unit, onRadius: (Int) -> Unit, onChoice: (String) -> Unit, onClearDistrict: () -> Unit, apply: () -> Unit,
) {
    val any = stringResource(R.string.dir_any)
    Panel {
        OutlinedTextField(query, onQuery, Modifier.fillMaxWidth().testTag("dir_query"), label = ComposableSingletonsDirectoryScreens.searchLabel, singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(searchMode == "direct", { onMode("direct") }, ComposableSingletonsDirectoryScreens.directLabel, Modifier.testTag("dir_mode_direct"))
            FilterChip(searchMode == "indirect", { onMode("indirect") }, ComposableSingletonsDirectoryScreens.indirectLabel, Modifier.testTag("dir_mode_indirect"))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(areaMode == "all", onClearArea, ComposableSingletonsDirectoryScreens.allLabel, Modifier.testTag("dir_area_all"))
            FilterChip(areaMode == "location", onOpenPanel, { Text(stringResource(R.string.area)) }, Modifier.testTag("dir_area_location"))
            FilterChip(areaMode == "nearby", onUseLocation, ComposableSingletonsDirectoryScreens.nearbyLabel, Modifier.testTag("dir_area_nearby"))
        }
        if (areaMode == "location") {
            OutlinedButton({ onChoice("division") }, Modifier.fillMaxWidth().testTag("dir_division")) { Text(stringResource(R.string.dir_division) + ": " + division.ifBlank { any }) }
            OutlinedButton({ onChoice("district") }, Modifier.fillMaxWidth().testTag("dir_district")) { Text(stringResource(R.string.dir_district) + ": " + district.ifBlank { any }) }
            if (district.isNotBlank()) {
                OutlinedButton({ onChoice("upazila") }, Modifier.fillMaxWidth().testTag("dir_upazila")) { Text(stringResource(R.string.dir_upazila) + ": " + upazila.ifBlank { any }) }
                TextButton(onClearDistrict, content = ComposableSingletonsDirectoryScreens.clearFiltersButtonContent)
            }
        }
        if (areaMode == "nearby") {
            Text(coordinate?.let { String.format(Locale.ROOT, "%.4f, %.4f", it.latitude, it.longitude) } ?: stringResource(R.string.dir_location_note), Modifier.testTag("dir_origin"))
            OutlinedButton({ onChoice("radius") }, Modifier.fillMaxWidth().testTag("dir_radius")) { Text(stringResource(R.string.dir_radius) + ": " + stringResource(R.string.dir_radius_value, radius)) }
            TextButton(onCoordinate, Modifier.testTag("dir_manual"), content = ComposableSingletonsDirectoryScreens.manualButtonContent)
        }
        OutlinedButton({ onChoice("type") }, Modifier.fillMaxWidth().testTag("dir_type")) { Text(stringResource(R.string.dir_type) + ": " + type.ifBlank { any }) }
        ChecklistRow(stringResource(R.string.dir_ancillary), onlyOpen, Modifier.testTag("dir_ancillary")) { onOpen(it) }
        if (panelOpen) MatriShebaButton(apply, Modifier.fillMaxWidth().testTag("dir_apply"), content = ComposableSingletonsDirectoryScreens.applyButtonContent)
    }
}

/** One result; a tap opens the facility's details. */
@Composable
private fun DirectoryCard(prefs: UserPreferences, item: DirectoryFacility, onPanel: (String) -> Unit) {
    Card(onClick = { onPanel("details") }, modifier = Modifier.fillMaxWidth().testTag("facility_${item.id}")) {
        facilityCardContent(item, rememberUpdatedState(prefs))()
        // The card's other panels: the area's local context, visit preparation and the worker guide.
        FlowRow(Modifier.padding(horizontal = 8.dp)) {
            listOf("context" to R.string.region_context, "visit" to R.string.step10_care_visit, "guide" to R.string.step10_worker_guide).forEach { (panel, label) ->
                TextButton({ onPanel(panel) }, Modifier.heightIn(min = 48.dp)) { Text(stringResource(label)) }
            }
        }
    }
}

/** The second screen's query; scope "indirect" asks for support services. */
internal data class SearchQuery(
    val text: String, val category: String, val division: String, val district: String, val upazila: String, val ward: String,
    val scope: String, val origin: Location?, val radiusKm: Int, val page: Int, val pageSize: Int,
)

internal data class DirectoryResult(val total: Int = 0, val facilities: List<DirectoryFacility> = emptyList())

private fun Modifier.directoryWidth(): Modifier = widthIn(max = 720.dp)

/** A browse row of the third screen: its filter value, title and subtitle. */
internal data class KeyValueRow(val primaryKey: String, val title: String, val subtitle: String)

/** The third screen's result rows and which of them the detail dialog shows. */
internal class DirectoryPagingState(val rows: List<KeyValueRow>) {
    var index by mutableIntStateOf(0)
    var detailVisible by mutableStateOf(false)
}

@Composable
private fun DirectoryFilterKindRow(filterKind: MutableState<String>) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(filterKind.value == "direct", { filterKind.value = "direct" }, ComposableSingletonsDirectoryScreens.directLabel)
        FilterChip(filterKind.value == "search", { filterKind.value = "search" }, ComposableSingletonsDirectoryScreens.searchLabel)
    }
}

/** Everything, direct care or support services; a choice clears the open pick list. */
@Composable
private fun DirectoryBrowseModeChoices(filterKind: MutableState<String>, typeState: MutableState<String>, chipIndex: MutableIntState, activeField: MutableState<String>) {
    val choices = listOf("" to ComposableSingletonsDirectoryScreens.allLabel, "direct" to ComposableSingletonsDirectoryScreens.directLabel, "indirect" to ComposableSingletonsDirectoryScreens.indirectLabel)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        choices.forEachIndexed { i, (value, label) ->
            FilterChip(chipIndex.intValue == i, { chipIndex.intValue = i; typeState.value = value; activeField.value = ""; filterKind.value = "direct" }, label)
        }
    }
}

@Composable
private fun DirectoryRowCard(title: String, subtitle: String, onClick: () -> Unit) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
        Column(Modifier.padding(12.dp)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            Text(subtitle, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun NationalDirectoryPagingFooter(paging: DirectoryPagingState) = Text(stringResource(R.string.dir_results, paging.rows.size, 1))

@Composable
private fun NationalDirectoryDetailDialog(directoryPaging: DirectoryPagingState, onDismiss: () -> Unit) {
    val row = directoryPaging.rows.getOrNull(directoryPaging.index) ?: return
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss, content = ComposableSingletonsDirectoryScreens.closeButtonContent) },
        title = { Text(row.title) },
        text = { Text(row.subtitle) },
    )
}
