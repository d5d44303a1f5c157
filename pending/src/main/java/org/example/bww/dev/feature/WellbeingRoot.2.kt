/*
 * Provides the helpers behind the wellbeing root screen: a resume observer, window chrome updates,
 * state accessors, navigation helpers and the bottom tab bar. On each resume the view model
 * reconciles reminders. The status bar icons and screenshot blocking follow the current route and
 * the stored preferences. Navigation either stays rooted at "today" or wipes the whole back stack
 * for "pause", and the bottom tabs are hidden on that route.
 */
package org.example.bww.dev.feature

import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.NavHostController

// Reconciles reminders every time the owner resumes; the observer is removed when the effect leaves.
private fun DisposableEffectScope.observeResume(owner: LifecycleOwner, model: WellbeingViewModel): DisposableEffectResult {
    // Every lifecycle event other than ON_RESUME is ignored.
    val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) model.reconcileReminders() }
    owner.lifecycle.addObserver(observer)
    // Without this removal, each re-run of the effect would add another observer, and reminders
    // would be reconciled several times per resume.
    return onDispose { owner.lifecycle.removeObserver(observer) }
}

// Matches the system bar icons to the theme and blocks screenshots on sensitive routes.
private fun updateWindowChrome(activity: ComponentActivity, route: String, isDark: Boolean, preferences: State<UserPreferences>) {
    WindowCompat.getInsetsController(activity.window, activity.window.decorView).apply {
        // A light appearance means dark icons, so the flag is inverted from isDark to keep the
        // icons visible against the background.
        isAppearanceLightStatusBars = !isDark
        isAppearanceLightNavigationBars = !isDark
    }
    // The set holds route templates such as "period-edit/{id}", so matching uses the pattern
    // string. Any route starting with "reminder/" is covered by the prefix check. For example,
    // "profile-security" is secured, and "today" is secured only when protectScreen is set.
    if (readPreferences(preferences).protectScreen || route.startsWith("reminder/") || route in setOf("profile", "profile-appearance", "profile-security", "profile-consent", "period", "period-edit/{id}", "maternity", "life-stages", "hygiene/fit/bra", "hygiene/fit/underwear", "alerts", "reminder/{id}")) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    } else {
        // Clearing here stops FLAG_SECURE from lingering after leaving a sensitive route.
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}

private fun readFirstFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeFirstFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readSecondFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeSecondFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun readIntState(state: MutableIntState): Int = state.intValue

/**
 * Keeps "today" as the back-stack root. launchSingleTop prevents stacking a second copy when the
 * current tab is tapped again.
 */
internal fun navigateTo(navController: NavHostController, route: String) = navController.navigate(route) { popUpTo("today") { inclusive = false }; launchSingleTop = true }

private fun resetAndPause(navController: NavHostController, confirmReset: MutableState<Boolean>, confirmPause: MutableState<Boolean>) {
    writeFirstFlag(confirmReset, false)
    writeSecondFlag(confirmPause, false)
    // Both confirmations are dismissed first. The inclusive pop to the graph id empties the back
    // stack, so Back cannot return to earlier screens.
    navController.navigate("pause") { popUpTo(navController.graph.id) { inclusive = true }; launchSingleTop = true }
}
private fun toggleLanguage(model: WellbeingViewModel, preferences: State<UserPreferences>) {
    // Flips the current bengali preference.
    model.language(!readPreferences(preferences).bengali)
}

@Composable
private fun BottomTabsContent(route: String, tabLabels: List<String>, tabRoutes: List<String>, tabIcons: List<ImageVector>, navController: NavHostController) {
    // Keying remember on navController reuses one click lambda across recompositions until the
    // controller changes.
    if (route != "pause") AccessibleBottomTabs(tabLabels, tabRoutes, tabIcons, owningTab(route), remember(navController) { { it: String -> navigateTo(navController, it) } })
}
