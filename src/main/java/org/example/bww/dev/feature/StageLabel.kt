/*
 * Content lambda for a stage button. It shows the string resource that stageName picks for the
 * stage, looked up in the current locale.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import org.example.bww.dev.core.model.Stage

internal class StageLabel(private val option: Stage) : @Composable ((RowScope) -> Unit) {
    @Composable
    override operator fun invoke(scope: RowScope) {
        Text(stringResource(stageName(option)))
    }
}
