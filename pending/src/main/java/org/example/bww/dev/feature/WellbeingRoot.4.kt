/*
 * Each page hands its screen the shared WellbeingViewModel plus callbacks that turn screen events
 * into route strings on the same NavHostController. Screens only raise events; the routes live
 * here, so a renamed route must be changed here and at its graph registration.
 */
package org.example.bww.dev.feature

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

// Composable destinations for today, learning, nearby services and alerts, each wired to the
// navigation controller.

@Composable
private fun TodayPage(model: WellbeingViewModel, controller: NavHostController) {
    // Topic ids are appended to the "lesson/" prefix, so id 7 becomes "lesson/7". Learn, nearby
    // and alerts go through the navigate helper, while the other callbacks call the controller
    // directly.
    TodayScreen(
        model = model,
        onOpenTopic = { controller.navigate("lesson/$it") },
        onOpenLearn = { navigate(controller, "learn") },
        onAreaHealth = { navigate(controller, "nearby") },
        onOpenAlerts = { navigate(controller, "alerts") },
        onOpenBanked = { controller.navigate(it) }
    )
}

@Composable
private fun LearnPage(model: WellbeingViewModel, controller: NavHostController) {
    LearnScreen(
        model = model,
        onOpenTopic = { controller.navigate("topic/$it") }
    )
}

@Composable
private fun SelectedKnowledgePage(model: WellbeingViewModel, controller: NavHostController) {
    // Reuses LearnScreen and the same "topic/" route as LearnPage, differing only in selectedOnly.
    LearnScreen(
        model = model,
        onOpenTopic = { controller.navigate("topic/$it") },
        selectedOnly = true
    )
}

@Composable
private fun NearbyPage(model: WellbeingViewModel, controller: NavHostController) {
    NearbyScreen(
        model = model,
        onOpenAreaHealth = { controller.navigate("area") },
        onOpenService = { controller.navigate("service/$it") },
        onOpenContexts = { controller.navigate("contexts") },
        onOpenCareSafety = { controller.navigate("care-visit") },
        onOpenWorkerGuide = { controller.navigate("worker-guide") }
    )
}

@Composable
private fun AlertsPage(model: WellbeingViewModel, controller: NavHostController, onBack: (String) -> Unit) {
    // onBack is passed through from the caller unchanged. onOpenUrl hands its string straight to
    // navigate as a route.
    AlertsScreen(
        model = model,
        onNewReminder = { controller.navigate("reminder/new") },
        onOpenReminder = { controller.navigate("reminder/$it") },
        onBack = onBack,
        onOpenUrl = { controller.navigate(it) }
    )
}
