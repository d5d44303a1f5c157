/*
 * Private RowScope extension composable, callable only from Row content within this file.
 */
package org.example.bww.dev.core.media

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.example.bww.dev.R

// Label shown inside the replay button.
@Composable
private fun RowScope.ReplayContent() {
    // The text is read from resources, so it follows the active locale.
    Text(stringResource(R.string.replay))
}
