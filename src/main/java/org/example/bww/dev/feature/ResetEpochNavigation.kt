/*
 * Passes the "today" route to navigateTo when the reset epoch is above zero; otherwise it does
 * nothing.
 */
package org.example.bww.dev.feature

import androidx.compose.runtime.State
import androidx.navigation.NavHostController

internal suspend fun navigateOnResetEpoch(
    resetEpoch: State<Int>,
    nav: NavHostController,
) {
    if (resetEpoch.value > 0) {
        navigateTo(nav, "today")
    }
}
