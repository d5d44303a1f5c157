/*
 * Renders a national directory browser in Compose: division, district, upazila and type filter
 * buttons, optional lists for picking each filter directly, a paged result list, and a detail
 * dialog. All filter values live in saveable string states that the buttons display and the row
 * cards overwrite. Each pick clears the narrower filters, switches the mode to "search" and calls
 * onRefresh. Paging rows and the detail dialog share one DirectoryPagingState, whose index and
 * detailVisible fields link a tapped row to the dialog.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.example.bww.dev.R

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
                        label = { Text(stringResource(R.string.dir_direct_filters)) },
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
            Text(stringResource(R.string.nav_directory_hint), style = MaterialTheme.typography.bodySmall)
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
                    stringResource(R.string.generic_empty),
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
