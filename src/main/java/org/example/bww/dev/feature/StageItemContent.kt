/*
 * Draws one checklist row for the stage at a given index, labelled with the stage's localized name
 * and checked when its name matches the stage saved in preferences. Tapping the row sends the new
 * choice to the view model.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import org.example.bww.dev.core.data.UserPreferences
import org.example.bww.dev.core.model.Stage

private class StageItemContent(
    private val items: List<Stage>,
    private val vm: WellbeingViewModel,
    private val prefs: State<UserPreferences>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val stage = items[i]
        // The checked state is read from prefs at each composition, so the row follows preference
        // updates.
        ChecklistRow(stringResource(stage.stageName()), prefs.value.stage == stage.name) {
            // Selecting the already chosen stage clears the selection.
            vm.stage(if (prefs.value.stage == stage.name) "" else stage.name)
        }
    }
}
