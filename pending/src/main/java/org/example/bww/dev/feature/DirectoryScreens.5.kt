/*
 * Helpers for a Compose directory screen: a location button that either requests a fix or asks for
 * permission, paging buttons that move a shared page index and scroll the list back to the top, an
 * area row showing the chosen upazila and district, and a filterable choice dialog. All page, flag
 * and text state lives in MutableState holders owned by the caller and passed in. In the dialog,
 * one remembered filter string is written by the text field and read by the item list, so each
 * keystroke re-filters the choices.
 */
package org.example.bww.dev.feature

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.example.bww.dev.R
import org.example.bww.dev.core.data.DirectoryLocation
import org.example.bww.dev.core.model.Area

// Requests a location fix when location access is already granted, otherwise asks for the location permissions.
private fun nationalDirectoryLocationClick(
    location: DirectoryLocation,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    owner: LifecycleOwner,
    scope: CoroutineScope,
    busyFlag: MutableState<Boolean>,
    pageIndex: MutableIntState,
    permissionFlag: MutableState<Boolean>,
    retryFlag: MutableState<Boolean>,
    errorFlag: MutableState<Boolean>,
    doneFlag: MutableState<Boolean>,
    resultText: MutableState<String?>,
    loadingFlag: MutableState<String?>,
    countIndex: MutableIntState,
) {
    if (location.permitted()) nationalDirectoryRequestFix(owner, scope, busyFlag, pageIndex, permissionFlag, retryFlag, errorFlag, doneFlag, resultText, loadingFlag, location, countIndex)
    else {
        // The permission flag is raised before the launcher starts, so it is already set when the
        // asynchronous permission result comes back.
        setNationalDirectoryFlag(permissionFlag, true)
        launcher.launch(arrayOf(android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION))
    }
}

private fun nationalDirectoryPrevious(
    scope: CoroutineScope,
    pageIndex: MutableIntState,
    listState: LazyListState,
) {
    // No bound is applied here, so from index 0 this yields -1; keeping the index in range is left
    // to the caller.
    setNationalDirectoryIndex(pageIndex, nationalDirectoryIndex(pageIndex) - 1)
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
    setNationalDirectoryIndex(pageIndex, nationalDirectoryIndex(pageIndex) + 1)
    scope.launch { listState.scrollToItem(0) }
}

@Composable private fun LazyItemScope.AreaItem(area: Area?, onEdit: () -> Unit, state: State<UserPreferences>) {
    val editLabel = stringResource(R.string.area_edit)
    // Both names use the same bengali preference, giving text such as "upazila, district", and a
    // null area shows the no-area string instead.
    val areaText = area?.let { "${it.upazila.text(nationalDirectoryPreferences(state).bengali)}, ${it.district.text(nationalDirectoryPreferences(state).bengali)}" } ?: stringResource(R.string.area_none)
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
        confirmButton = { TextButton({ close() }) { closeLabel() } },
        title = { chooseTitle() },
        text = { DirectoryChoiceContent(includeAll, select, values, label, filterState) },
    )
}

private fun directoryChoiceFilter(state: MutableState<String>): String = state.value

@Composable private fun DirectoryChoiceContent(includeAll: Boolean, select: (String) -> Unit, values: List<String>, label: (String) -> String, filterState: MutableState<String>) {
    Column {
        OutlinedTextField(
            value = directoryChoiceFilter(filterState),
            onValueChange = { setDirectoryChoiceText(filterState, it) },
            label = { searchLabel() },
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
    if (includeAll) item { TextButton({ select("") }, Modifier.fillMaxWidth()) { allLabel() } }
    // An empty filter keeps every value because every string contains the empty string; a filter
    // "dha" keeps a label "Dhaka" because case is ignored.
    val filtered = values.filter { label(it).contains(directoryChoiceFilter(filterState), true) }
    // Each value is its own item key, so values must be distinct, because LazyColumn throws on
    // duplicate keys.
    items(filtered.size, key = { filtered[it] }) { index ->
        directoryChoiceItem(filtered, select, label, index)
    }
}
