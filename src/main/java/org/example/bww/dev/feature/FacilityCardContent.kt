/*
 * Builds the body of a facility card as a padded column. It shows the label in the user's
 * preferred language, a comma-joined location line, an optional distance and the verification
 * block. Preferences arrive as State, so reading prefs.value during composition updates the label
 * when the language preference changes.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.util.Locale
import org.example.bww.dev.R
import org.example.bww.dev.core.data.DirectoryFacility
import org.example.bww.dev.core.data.UserPreferences
import org.example.bww.dev.core.design.Indigo as indigo

internal fun facilityCardContent(
    facility: DirectoryFacility,
    prefs: State<UserPreferences>,
): @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            facility.label(prefs.value.bengali),
            color = indigo,
            style = MaterialTheme.typography.titleMedium,
        )
        // Blank parts are dropped before joining. For example, type "Clinic", an empty upazila and
        // district "Sylhet" give "Clinic, Sylhet" with no empty gap.
        Text(listOf(facility.type, facility.upazila, facility.district).filter { it.isNotBlank() }.joinToString(", "))
        facility.distanceKm?.let {
            // This line appears only when distanceKm is non-null. Locale.ROOT keeps a dot as the
            // decimal separator, so 3.456 is formatted as 3.5 before it goes into the string
            // resource.
            Text(stringResource(R.string.dir_distance, String.format(Locale.ROOT, "%.1f", it)))
        }
        DirectoryVerification(facility)
    }
}
