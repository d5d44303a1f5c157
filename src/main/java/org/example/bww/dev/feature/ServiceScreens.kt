/*
 * Composable screens that show catalogue services and regions from the wellbeing model. Each reads
 * the language preference from model.prefs as lifecycle-aware state, and p.bengali picks which
 * text of each localized field is shown. NearbyScreen only forwards its model and navigation
 * callbacks to NationalDirectoryScreen. ServiceScreen sends directory ids to
 * DirectoryFacilityScreen; otherwise it lists a catalogue service's number, capabilities, access,
 * fees and source, and needs the host Activity for the dial and link actions.
 */
package org.example.bww.dev.feature

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.example.bww.dev.R
import org.example.bww.dev.core.design.Heading
import org.example.bww.dev.core.design.MatriShebaButton
import org.example.bww.dev.core.design.Panel
import org.example.bww.dev.core.design.Indigo as indigo
import org.example.bww.dev.core.design.Teal as teal

@Composable
fun NearbyScreen(model: WellbeingViewModel, area: () -> Unit, service: (String) -> Unit, contexts: () -> Unit, careVisit: () -> Unit, workerGuide: () -> Unit) = NationalDirectoryScreen(model, area, service, contexts, careVisit, workerGuide)
@Composable
fun ServiceScreen(model: WellbeingViewModel, id: String?, activity: Activity) {
    // Ids starting with osm_ or dghs_ return here, before prefs are collected. A null id fails
    // both checks because of the == true comparison, so it reaches the catalogue lookup.
    if (id?.startsWith("osm_") == true || id?.startsWith("dghs_") == true) { DirectoryFacilityScreen(model, id, activity); return }
    // An id that matches no catalogue service shows the no-results text and returns, so nothing
    // below runs without a service.
    val p by model.prefs.collectAsStateWithLifecycle(); val service = model.graph.catalogue.services.find { it.id == id } ?: run { Text(stringResource(R.string.no_results), Modifier.padding(20.dp)); return }
    // Both fallback messages are resolved here because stringResource can only be called during
    // composition, not inside the click lambdas that pass them to dial and sourceLink.
    val dialUnavailable = stringResource(R.string.dialer_missing); val browserUnavailable = stringResource(R.string.external_missing)
    LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        item { Text(service.name.text(p.bengali), color = indigo, style = MaterialTheme.typography.headlineMedium) }
        item { Text(service.number, color = teal, style = MaterialTheme.typography.headlineLarge); FreshnessLabel(service) }
        item { Panel(warm = true) { Heading(stringResource(R.string.capabilities)); Text(service.capabilities.text(p.bengali)); Text(stringResource(R.string.availability_note)) } }
        item { MatriShebaButton({ dial(activity, service.number, dialUnavailable) }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.call)) } }
        item { Heading(stringResource(R.string.access)); Text(service.access.text(p.bengali)); Heading(stringResource(R.string.fees)); Text(service.fees.text(p.bengali)) }
        // substringBefore('T') keeps only the text before the first T of the timestamp, and keeps
        // the whole string if it has no T.
        item { Panel(warm = false) { Heading(stringResource(R.string.sources)); Text(service.source.title); Text(stringResource(R.string.verified_date) + "\n" + service.verifiedAt.substringBefore('T')); Text(service.source.limitation.text(p.bengali)); TextButton({ sourceLink(activity, service.source.url, browserUnavailable) }) { Text(stringResource(R.string.source_open)) } } }
    }
}

@Composable
fun ContextsScreen(model: WellbeingViewModel) {
    val p by model.prefs.collectAsStateWithLifecycle()
    LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        item { Heading(stringResource(R.string.region_context)) }
        // Regions are keyed by id so rows keep their identity when the list changes; LazyColumn
        // requires every key to be unique.
        items(model.graph.catalogue.regions, key = { it.id }) { region -> Panel(warm = true) { Heading(region.title.text(p.bengali)); Text(region.description.text(p.bengali)) } }
    }
}
