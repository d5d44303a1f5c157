/*
 * Builds the navigation pieces for the wellbeing root: an animated transition between tabs, a
 * check for which routes show the bottom menu, and small composable wrappers that connect screens
 * to a NavHostController. The transition spec compares the tab positions of the source and target
 * routes to choose a slide direction. Each wrapper reads any route argument from its back stack
 * entry. It then turns the screen's callbacks into navigate calls, either straight on the
 * controller or through a passed-in navigate function. The Me wrapper also writes the menu index
 * and visibility state, which the caller owns.
 */
package org.example.bww.dev.feature

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntOffset
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

// =====================================================================================
//  Custom navigation transitions
// =====================================================================================

/**
 * Tab → tab: fade through with a subtle horizontal slide that points the right
 * direction (left→right for "Home → Me", right→left for "Me → Home").
 */
private val TAB_SPRING = spring<IntOffset>(
    dampingRatio = Spring.DampingRatioNoBouncy,
    stiffness = Spring.StiffnessLow,
)

/**
 * Equal indexes count as going right, so both enter and exit slide toward Start. For example,
 * moving from index 2 to 0 makes goingRight false, so both slide toward End. Enter and exit always
 * share one direction, so the two pages move together. The fades use their own medium-low spring,
 * while the slides use the non-bouncy TAB_SPRING.
 */
private val tabTransitionSpec: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ContentTransform = {
    val fromIdx = wellbeingTabIndex(initialState.destination.route)
    val toIdx = wellbeingTabIndex(targetState.destination.route)
    val goingRight = toIdx >= fromIdx

    fadeIn(spring(stiffness = Spring.StiffnessMediumLow)) +
        slideIntoContainer(
            if (goingRight) AnimatedContentTransitionScope.SlideDirection.Start
            else AnimatedContentTransitionScope.SlideDirection.End,
            TAB_SPRING,
        ) togetherWith
        fadeOut(spring(stiffness = Spring.StiffnessMediumLow)) +
        slideOutOfContainer(
            if (goingRight) AnimatedContentTransitionScope.SlideDirection.Start
            else AnimatedContentTransitionScope.SlideDirection.End,
            TAB_SPRING,
        )
}

private val KEY_MENU_INDEX = "root:menu_index"
private val KEY_MENU_VISIBLE = "root:menu_visible"

/** Whether the bottom menu is shown for the given route, judged by its first path segment. */
private fun routeSupportsMenu(route: String?): Boolean {
    // A null route returns false. With no '/', substringBefore keeps the whole string, so "home"
    // matches. "lesson/3" gives "lesson", which is not in the set, so that route hides the menu.
    val base = route?.substringBefore('/') ?: return false
    return base in setOf("home", "learn", "library", "nearby", "me", WellbeingStartDestination)
}

/**
 * Each pair holds a display label first and a route second, and every call returns the same two
 * entries.
 */
private fun NavHostController.wellbeingRouteChips(): List<Pair<String, String>> = listOf(
    "Monthly setup" to "period-care/monthly",
    "Privacy" to "consent",
)

@Composable
private fun MeDestination(
    model: WellbeingViewModel,
    navController: NavHostController,
    onOpen: (String) -> Unit,
    menuIndex: MutableIntState,
    menuVisible: MutableState<Boolean>,
) {
    // The fourth lambda writes to state objects held by the caller, so the reset is visible
    // wherever that state is read.
    MeScreen(
        model,
        { navController.navigate(it) },
        onOpen,
        {
            // Back to the first menu tab and make the menu visible again.
            menuIndex.intValue = 0
            menuVisible.value = true
        },
    )
}

@Composable
private fun TopicDestination(
    model: WellbeingViewModel,
    navController: NavHostController,
    entry: NavBackStackEntry,
    navigate: (String) -> Unit,
) {
    // The id is null when the entry has no arguments or no "id" key, and it is passed on
    // unchanged. Lesson and saved routes go straight to the controller, while learn and nearby go
    // through navigate.
    val id = entry.arguments?.getString("id")
    DocxFirstTopicRoute(
        model,
        id,
        { navController.navigate("lesson/$it") },
        { navigate("learn") },
        { navController.navigate("saved") },
        { navigate("nearby") },
    )
}

@Composable
private fun LessonDestination(
    model: WellbeingViewModel,
    navController: NavHostController,
    entry: NavBackStackEntry,
    navigate: (String) -> Unit,
) {
    // The id follows the same null rule as in the topic wrapper, and this callback set has no
    // lesson callback.
    val id = entry.arguments?.getString("id")
    DocxFirstLessonScreen(
        model,
        id,
        { navigate("learn") },
        { navController.navigate("saved") },
        { navigate("nearby") },
    )
}

@Composable
private fun FullProfileDestination(model: WellbeingViewModel, navController: NavHostController) {
    // Any route string the screen supplies is navigated to as given.
    FullProfileScreen(model) { navController.navigate(it) }
}

@Composable
private fun ProfileSecurityDestination(model: WellbeingViewModel, navController: NavHostController) {
    // The callback always opens "profile-consent", whatever the screen does.
    ProfileSecurityScreen(model) { navController.navigate("profile-consent") }
}

@Composable
private fun LegacyProfileDetailsDestination(model: WellbeingViewModel, navController: NavHostController) {
    LegacyProfileDetailsScreen(model) { navController.navigate("account") }
}

@Composable
private fun PeriodCareDestination(model: WellbeingViewModel, navController: NavHostController) {
    // Routes from the period care screen are forwarded to the controller unchanged.
    PeriodCareScreen(model) { navController.navigate(it) }
}
