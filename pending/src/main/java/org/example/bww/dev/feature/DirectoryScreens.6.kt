/*
 * Offers two Compose pieces for a directory feature. One is a dialog that turns two typed
 * coordinate strings into a DirectoryPoint and passes it to a callback. The other is a line of
 * text describing a facility's verification state. The dialog keeps its field text and error flag
 * in remembered state, and the caller shows and hides it through onClose and onSelect.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.example.bww.dev.R
import org.example.bww.dev.core.data.DirectoryFacility
import org.example.bww.dev.core.data.DirectoryPoint
import org.example.bww.dev.core.design.indigo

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
                Text(stringResource(R.string.dir_use_location))
            }
        },
        dismissButton = {
            TextButton(onClick = onClose) {
                Text(stringResource(R.string.dir_done))
            }
        },
        title = { Text(stringResource(R.string.dir_enter_coordinates)) },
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
