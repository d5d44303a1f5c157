/*
 * Shows a searchable directory of local support services, with a summary card, a filter panel,
 * paged results and an emergency dial card. The main screen keeps every filter as state, builds a
 * DirectoryFilter from it on each composition, and a keyed effect runs the directory search again
 * whenever that filter, the area mode or the nearby counter changes. Location comes from a
 * permission request followed by a coroutine fix, or from a typed coordinate. A request counter
 * decides which of these wins, so a late GPS result cannot overwrite a newer choice.
 */
package org.example.bww.dev.feature

import android.Manifest
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
    val filter = DirectoryFilter(query, division, district, upazila, searchMode, onlyOpen, type, coordinate?.takeIf { areaMode == "nearby" }, radius, page)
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
        item {
            // In nearby mode the summary shows the busy marker while a fix or search runs, and
            // also once a point, results or an error exist.
            DirectoryDiscovery(
                prefs = prefs,
                overviewCount = if (canSearch) loaded.total else null,
                searching = areaMode == "nearby" && (locating || loading || nearbyRequest > 0 || coordinate != null || loaded.total > 0 || error),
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
        items(if (lookupQuality(loaded.items)==DText(prefs,"বেশি","High","उच्च")) loaded.items else loaded.items.take(3), key = { it.id }) { item ->
            DirectoryCard(prefs, item) { panel ->
                when (panel) {
                    "context" -> contexts()
                    "visit" -> careVisit()
                    "guide" -> workerGuide()
                    "type" -> service("care")
                    else -> service(item.area)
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
        item { val dialContext = LocalContext.current; Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer), shape = RoundedCornerShape(10.dp)) { Column(Modifier.padding(14.dp)) { Text(DText(prefs,"জরুরি মুহূর্তে (CNG, ধাক্কা বা হিংসা) সরাসরি 999 কল করুন।","In an emergency (a CNG collision, push or assault), call 999 directly.","In an emergency (a CNG collision, push or assault), call 999 directly."), fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onErrorContainer); TextButton(onClick = { dialContext.startActivity(Intent(Intent.ACTION_DIAL, "tel:999".toUri())) }) { Text(DText(prefs,"999 কল করুন","Call 999","कॉल करुनी 999")) } } } }
    }
    // Opens the picker for the field named by choice. District values are limited to the chosen
    // division when one is set, upazila values to the chosen district, and radius uses a fixed
    // kilometre list. District labels add the Bengali name and radius labels add "km". Picking a
    // non-blank type also turns on the open-only filter. Any pick resets page to 0 and closes the
    // picker.
    if (choice.isNotEmpty()) { val values = when (choice) { "division" -> areas.map { it.division }.filter { it.isNotBlank() }.distinct().sorted(); "district" -> areas.filter { division.isBlank() || it.division == division }.map { it.district }.filter { it.isNotBlank() }.distinct().sorted(); "upazila" -> areas.filter { it.district == district }.map { it.upazila }.filter { it.isNotBlank() }.distinct().sorted(); "type" -> types; else -> listOf("5","10","25","50","100","250") }; val labels = { value: String -> when (choice) { "district" -> areas.find { it.district == value }?.let { if (prefs.bengali) "${it.districtBn} ($value)" else "$value · ${it.districtBn}" } ?: value; "radius" -> "$value km"; else -> value } }; DirectoryChoice(values, choice != "radius", { choice = "" }, labels) { value -> when (choice) { "radius" -> radius = value.toInt(); "upazila" -> upazila = value; "type" -> { type = value; if (value.isNotBlank()) onlyOpen = true }; "district" -> { district = value; upazila = "" }; "division" -> { division = value; district = ""; upazila = "" } }; page = 0; choice = "" } }
    // A typed point first cancels any running fix, so a GPS result arriving later cannot replace
    // it; the area mode stays as it was.
    if (showCoordinate) DirectoryCoordinateDialog({showCoordinate=false}) { point -> cancelFix(); coordinate=point; manual=null; locationFailed=false; page=0; showCoordinate=false }
}

/**
 * Summary card: a status text beside the near-me button, which starts the same permission flow as
 * the search panel.
 */
@Composable
private fun DirectoryDiscovery(prefs: Prefs, overviewCount: Int?, searching: Boolean, locating: Boolean, nearby: Boolean, nearbyCount: Int, onUseLocation: () -> Unit) {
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
