/*
 * The appearance controls that Me has, reached from the profile: text size, high contrast and the
 * light, dark or system theme.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.example.bww.dev.R

@Composable
fun AppearanceScreen(vm: WellbeingViewModel) {
    val prefs by vm.prefs.collectAsStateWithLifecycle()
    Column(Modifier.fillMaxSize().padding(20.dp).testTag("screen_appearance"), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        SectionTitle(stringResource(R.string.a07_appearance))
        ChecklistRow(stringResource(R.string.large_text), prefs.largeText, Modifier.testTag("large_text")) { vm.toggle("large", it) }
        ChecklistRow(stringResource(R.string.high_contrast), prefs.highContrast, Modifier.testTag("high_contrast")) { vm.toggle("contrast", it) }
        val modes = listOf("LIGHT" to stringResource(R.string.theme_light), "DARK" to stringResource(R.string.theme_dark), "SYSTEM" to stringResource(R.string.theme_system))
        SelectControl(stringResource(R.string.a07_appearance), modes.firstOrNull { it.first == prefs.themeMode }?.second ?: modes[0].second, modes) { vm.theme(it) }
    }
}
