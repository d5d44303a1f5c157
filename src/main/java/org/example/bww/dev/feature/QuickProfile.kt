/*
 * Quick choices on Today and the profile: the life stage, picked from a short list, and the area,
 * chosen on the area screen that onArea opens. Clearing resets both through
 * Preferences.clearQuickProfile and keeps the rest of the profile.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.example.bww.dev.R
import org.example.bww.dev.core.model.Stage

/**
 * Shows the chosen life stage and area, each on a button. The stage button opens an inline list,
 * and the area button calls onArea.
 */
@Composable
fun QuickProfile(vm: WellbeingViewModel, onArea: () -> Unit) {
    val prefs by vm.prefs.collectAsStateWithLifecycle()
    // stagesOpen is held as a MutableState object rather than a delegate, because the same object
    // is passed to each stage item.
    val stagesOpen = rememberSaveable { mutableStateOf(false) }
    val stages = Stage.entries
    // prefs.stage holds an enum name. A blank or unknown name makes valueOf throw, runCatching
    // turns that into null, and the button then shows stage_none.
    val stage = runCatching { Stage.valueOf(prefs.stage) }.getOrNull()
    val areas = vm.graph.administrativeAreas
    // The most specific area that resolves is shown: child first, then district, then division. If
    // none resolves, area is null.
    val area = areas.restore(prefs).let { areas.find(it.child) ?: areas.find(it.district) ?: areas.find(it.division) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.quick_profile), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.quick_profile_hint), style = MaterialTheme.typography.bodySmall)
        OutlinedButton({ stagesOpen.value = !stagesOpen.value }, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("quick_stage")) {
            Text(stringResource(R.string.stage) + ": " + stringResource(stage?.let(::stageName) ?: R.string.stage_none))
        }
        // The inline stage list is capped at 420 dp high and keyed by stage name.
        if (stagesOpen.value) LazyColumn(Modifier.heightIn(max = 420.dp)) {
            items(stages.size, QuickProfileItemKey({ it.name }, stages), QuickProfileContentType({ "stage" }, stages)) { QuickProfileStageItem(stages, vm, stagesOpen)(this, it) }
        }
        OutlinedButton(onArea, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("quick_area")) {
            Text(stringResource(R.string.area) + ": " + (area?.label(prefs.bengali) ?: stringResource(R.string.area_none)))
        }
        // The clear button appears only while a stage or an area resolves.
        if (stage != null || area != null) {
            TextButton({ vm.act { vm.graph.preferences.clearQuickProfile() } }, Modifier.heightIn(min = 48.dp).testTag("clear_quick_profile"), content = clearQuickProfileButtonText)
        }
    }
}
