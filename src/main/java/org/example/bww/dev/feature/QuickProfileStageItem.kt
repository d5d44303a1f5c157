/*
 * Draws one entry of the lazy stage list as a full-width text button, picking the stage from items
 * by the index the list passes in. Its label is a StageLabel. Its click handler is a
 * QuickProfileStageAction that shares the view model and the list's open flag, so a tap both
 * records the stage and closes the list.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import org.example.bww.dev.core.model.Stage

internal class QuickProfileStageItem(private val items: List<Stage>, private val vm: WellbeingViewModel, private val stagesDelegate: MutableState<Boolean>) : @Composable ((LazyItemScope, Int) -> Unit) {
    @Composable
    override operator fun invoke(scope: LazyItemScope, it: Int) {
        val option = items[it]
        // The remember call is keyed on vm, option and stagesDelegate, so the handler is rebuilt
        // only when one of them changes. The 48dp minimum height matches the usual touch-target
        // size. The test tag carries the stage name.
        TextButton(
            onClick = remember(vm, option, stagesDelegate) { QuickProfileStageAction(vm, option, stagesDelegate) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("select_stage_${option.name}"),
            content = { StageLabel(option)(this) },
        )
    }
}
