/*
 * Click handler for one stage option. It holds the view model, the stage and the list's shared
 * open flag in one object that can be remembered.
 */
package org.example.bww.dev.feature

import androidx.compose.runtime.MutableState

import org.example.bww.dev.core.model.Stage

// Selects the chosen stage and closes the stage list.
internal class QuickProfileStageAction(
    private val vm: WellbeingViewModel,
    private val option: Stage,
    private val stagesDelegate: MutableState<Boolean>,
) : (() -> Unit) {
    override operator fun invoke() {
        vm.stage(option.name)
        // This runs after the selection is sent. Writing false recomposes whatever reads this
        // state.
        stagesDelegate.value = false
    }
}
