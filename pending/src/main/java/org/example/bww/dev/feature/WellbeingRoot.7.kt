/*
 * Builds parts of the wellbeing feature's UI: route content for the rural health worker guide, a
 * scrollable help panel and a single tour text line. The help panel lists services from the view
 * model's catalogue, hides emergency services that are not eligible at the current time, and dials
 * the chosen number. Its tour button and the tour text share tour state held by the caller.
 * tourText reads a string resource id from a list of steps at the current tour position.
 */
package org.example.bww.dev.feature

import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import java.time.Instant
import org.example.bww.dev.R
import org.example.bww.dev.core.data.UserPreferences
import org.example.bww.dev.core.model.SafetyRules

// Content of the rural health worker guide route.
private fun ruralHealthWorkerRoute(
    model: WellbeingViewModel,
    controller: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    RuralHealthWorkerGuideScreen(
        model,
        { navigate(controller, "nearby") },
        { controller.navigate("profile-security") },
    )
}

/**
 * The tour and help flags are owned by the caller and only written here, so whatever observes them
 * decides what shows next. The activity and source are passed to dial for each listed service.
 */
@Composable private fun helpDialog(
    model: WellbeingViewModel,
    tourStarted: MutableState<Boolean>,
    tourIndex: MutableIntState,
    showingHelp: MutableState<Boolean>,
    onQuickExit: () -> Unit,
    activity: ComponentActivity,
    source: String,
    preferences: State<UserPreferences>
) {
    // The column scrolls because the service list can be long. Emergency eligibility is checked
    // against Instant.now() during composition, so the filtered list only changes when this panel
    // recomposes.
    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .testTag("help_dialog"),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(stringResource(R.string.help_body))
        // Emergency services are only listed while they are currently eligible.
        model.graph.catalogue.services.filter { it.emergency == false || SafetyRules.emergencyEligible(it, Instant.now()) }.forEach { support ->
            OutlinedButton(
                onClick = { dial(activity, support.number, source) },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
            ) {
                // Reading preferences.value here makes the label recompose when the language flag
                // changes, and the name is rendered in Bengali when that flag is set.
                Text(support.number + " · " + support.name.text(preferences.value.bengali))
            }
        }
        // Marks the tour as not started and rewinds it to step 0, then sets showingHelp to true.
        TextButton(
            onClick = {
                setTourStarted(tourStarted, false)
                tourIndex.intValue = 0
                setShowingHelp(showingHelp, true)
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .testTag("show_tour")
        ) { Text(stringResource(R.string.show_tour)) }
        // Quick exit is handed entirely to the caller's callback and resets no state here.
        TextButton(
            onClick = onQuickExit,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .testTag("quick_exit")
        ) { Text(stringResource(R.string.quick_exit)) }
        Text(stringResource(R.string.exit_limits), style = MaterialTheme.typography.bodyMedium)
        Text(
            stringResource(R.string.availability_note),
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * steps holds string resource ids, and the position given by tourIndex(index) must lie inside
 * steps or the lookup throws.
 */
@Composable private fun tourText(steps: List<Int>, index: MutableIntState) {
    Text(
        text = stringResource(steps[tourIndex(index)]),
        modifier = Modifier.testTag("tour_text")
    )
}
