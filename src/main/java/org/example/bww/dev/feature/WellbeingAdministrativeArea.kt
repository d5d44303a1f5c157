/*
 * Validates an administrative area choice and saves it through the preferences store, running
 * inside act.
 */
package org.example.bww.dev.feature

import org.example.bww.dev.core.data.AreaSelection

/**
 * Stores the selected administrative area, or clears it with an empty selection, together with the
 * legacy id of the chosen child area, then calls [done].
*/
internal fun WellbeingViewModel.administrativeArea(value: AreaSelection, done: () -> Unit) = act {
    // A failed check throws, so act sets the error flag and done is never called.
    require(value == AreaSelection() || graph.administrativeAreas.valid(value))
    graph.preferences.setAdministrativeArea(
        value.division,
        value.district,
        value.child,
        graph.administrativeAreas.find(value.child)?.legacyId.orEmpty(),
    )
    done()
}
