/*
 * Turns navigation back-stack entries into calls to the wellbeing feature screens, with one
 * private composable for each destination. Each one reads its route arguments from the entry's
 * arguments bundle and passes the shared view model through unchanged. Navigation callbacks are
 * lambdas over the NavHostController, wrapped in remember keyed on that controller, so the same
 * lambda instance survives recomposition until the controller changes. Forward callbacks call
 * navigate with a route string, while most back callbacks pop the back stack.
 */
package org.example.bww.dev.feature

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable private fun periodEditorDestination(model: WellbeingViewModel,navController: NavHostController,animatedScope: AnimatedContentScope,entry: NavBackStackEntry) {
    // popBackStack returns a Boolean, so the trailing Unit makes this a () -> Unit callback; a
    // missing id argument falls back to "new".
    val onBack = remember(navController) { { navController.popBackStack(); Unit } }
    return PeriodEditor(model, entry.arguments?.getString("id") ?: "new", onBack)
}

@Composable private fun hygieneDestination(model: WellbeingViewModel,navController: NavHostController,animatedScope: AnimatedContentScope,entry: NavBackStackEntry) {
    val onOpen = remember(navController) { { route: String -> navController.navigate(route); Unit } }
    return HygieneScreen(model, onOpen)
}

@Composable private fun maternityDestination(model: WellbeingViewModel,navController: NavHostController,animatedScope: AnimatedContentScope,entry: NavBackStackEntry) {
    val onOpen = remember(navController) { { route: String -> navController.navigate(route); Unit } }
    return MaternityScreen(model, onOpen)
}

@Composable private fun lifeStageDestination(model: WellbeingViewModel,navController: NavHostController,animatedScope: AnimatedContentScope,entry: NavBackStackEntry) {
    val onOpen = remember(navController) { { route: String -> navController.navigate(route); Unit } }
    return LifeStageJourneyScreen(model, onOpen)
}

@Composable private fun lessonDestination(model: WellbeingViewModel,activity: ComponentActivity,navController: NavHostController,animatedScope: AnimatedContentScope,entry: NavBackStackEntry) {
    // The screen supplies only the lesson part and this lambda adds the prefix, so passing "3"
    // navigates to "lesson/3".
    val onOpen = remember(navController) { { route: String -> navController.navigate("lesson/$route"); Unit } }
    // Unlike the period editor, a missing id is passed on as null.
    return LessonScreen(model, entry.arguments?.getString("id"), activity, onOpen)
}

/**
 * No navigation callbacks are built here; the screen gets only the view model, the possibly null
 * id and the activity.
 */
@Composable private fun serviceDestination(model: WellbeingViewModel,activity: ComponentActivity,animatedScope: AnimatedContentScope,entry: NavBackStackEntry) {
    return ServiceScreen(model, entry.arguments?.getString("id"), activity)
}

/**
 * This always opens a blank reminder with "new", and onOpen comes from the caller rather than from
 * navController.
 */
@Composable private fun reminderEditorDestination(model: WellbeingViewModel,activity: ComponentActivity,onOpen: (String) -> Unit,navController: NavHostController,animatedScope: AnimatedContentScope,entry: NavBackStackEntry) {
    val onBack = remember(navController) { { navController.popBackStack(); Unit } }
    // The plan id arrives URL-encoded in the route.
    return ReminderEditor(model, "new", activity, onOpen, onBack, entry.arguments?.getString("planId")?.let(Uri::decode))
}

@Composable private fun reminderDestination(model: WellbeingViewModel,activity: ComponentActivity,onOpen: (String) -> Unit,navController: NavHostController,animatedScope: AnimatedContentScope,entry: NavBackStackEntry) {
    val onBack = remember(navController) { { navController.popBackStack(); Unit } }
    // The editor opens the reminder named by the id argument, and a missing id reaches it as null
    // rather than "new".
    return ReminderEditor(model, entry.arguments?.getString("id"), activity, onOpen, onBack)
}

@Composable private fun areaDestination(model: WellbeingViewModel,navController: NavHostController,animatedScope: AnimatedContentScope,entry: NavBackStackEntry) {
    val onBack = remember(navController) { { navController.popBackStack(); Unit } }
    return AreaScreen(model, onBack)
}

@Composable private fun careVisitDestination(model: WellbeingViewModel,navController: NavHostController,animatedScope: AnimatedContentScope,entry: NavBackStackEntry) {
    // Back here does not pop the stack; it sends the "nearby" route through wellbeingRootNavigate
    // instead.
    val onBack = remember(navController) { { wellbeingRootNavigate(navController, "nearby") } }
    return CareVisitPreparationScreen(model, onBack)
}
