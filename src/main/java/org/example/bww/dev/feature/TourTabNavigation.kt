/*
 * Reads the tour's current step and passes the tab route stored at that index to navigateTo.
 */
package org.example.bww.dev.feature

import androidx.compose.runtime.MutableIntState
import androidx.navigation.NavHostController

/** Navigates to the tab of the tour's current step. */
internal suspend fun navigateToTourTab(
    tourTabs: List<String>,
    tourStep: MutableIntState,
    nav: NavHostController,
) {
    // A step outside the list's bounds throws IndexOutOfBoundsException.
    navigateTo(nav, tourTabs[tourStep.intValue])
}
