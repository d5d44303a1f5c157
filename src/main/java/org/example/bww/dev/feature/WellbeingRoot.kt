/*
 * Builds the app's root screen from the view model's state. It first waits for preferences to
 * load. Then it makes a configuration and context with the chosen language and night mode, and
 * provides them, with the activity, to everything below. Inside the theme it wires a scaffold: top
 * bar, security banner, bottom tabs, snackbar and NavHost, plus the help and tour dialogs. Three
 * flows are collected with lifecycle awareness: prefs, resetEpoch and actionError. User actions go
 * back through calls such as vm.toggle, vm.clearActionError and the lifecycle hooks.
 */
package org.example.bww.dev.feature

import android.Manifest
import android.content.res.Configuration
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.navigation.NavGraphBuilder
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import java.time.Instant
import java.util.Locale
import org.example.bww.dev.R
import org.example.bww.dev.core.design.WellbeingTheme
import org.example.bww.dev.core.model.SafetyRules
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.NavHostController
import android.os.SystemClock
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.compose.composable
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.ui.unit.IntOffset
import androidx.navigation.NavBackStackEntry
import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import org.example.bww.dev.core.data.UserPreferences

/**
 * Everything after the loaded check reads prefs directly, so each change to language, theme, text
 * size or contrast recomposes the whole shell with the new values.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WellbeingRoot(vm: WellbeingViewModel, activity: ComponentActivity) {
    // Collection pauses while the lifecycle is below STARTED, so preference changes made in the
    // background show up when the screen returns.
    val prefs by vm.prefs.collectAsStateWithLifecycle()
    if (!prefs.loaded) {
        // Until prefs are loaded, render a plain themed frame.
        WellbeingTheme(false, false, false) {
            Surface(Modifier.fillMaxSize()) { /* holding frame */ }
        }
        // The early return means no nav controller, dialogs or effects exist until prefs arrive,
        // so navigation state starts fresh once loading finishes.
        return
    }
    val base = LocalContext.current
    val config = LocalConfiguration.current
    // The ambient configuration is copied, not changed in place; the locale follows only
    // prefs.bengali, so any other device language still yields English.
    val localizedConfig = Configuration(config).apply {
        setLocale(Locale.forLanguageTag(if (prefs.bengali) "bn" else "en"))
    }
    // Apply the user's theme choice to this subtree's configuration only.
    // "SYSTEM" leaves the resolved mode alone.
    if (prefs.themeMode != "SYSTEM") {
        val isDark = prefs.themeMode == "DARK"
        val desired = if (isDark) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO
        // Only the night bits are replaced and the UI mode type bits are kept. With "DARK" the
        // night field becomes UI_MODE_NIGHT_YES; any other non-"SYSTEM" value becomes
        // UI_MODE_NIGHT_NO.
        localizedConfig.uiMode = (localizedConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or desired
    }
    // Configuration compares by field values, so a freshly built copy with the same locale and
    // mode reuses the cached context instead of creating a new one every recomposition.
    val localizedCtx = remember(base, localizedConfig) {
        // A dialog is a window of its own that reads the activity's resources: those follow too.
        @Suppress("DEPRECATION") activity.resources.updateConfiguration(localizedConfig, activity.resources.displayMetrics)
        base.createConfigurationContext(localizedConfig)
    }

    // Both locals are replaced together so stringResource and other resource lookups below resolve
    // against the chosen locale and night mode, not the activity's own.
    CompositionLocalProvider(
        LocalContext provides localizedCtx,
        LocalConfiguration provides localizedConfig,
        // Lets activity-result launchers in this subtree register against the activity.
        LocalActivity provides activity,
        LocalActivityResultRegistryOwner provides activity,
    ) {
        // Only largeText and highContrast come from prefs here; the language and night mode
        // already reached the subtree through the provided configuration.
        WellbeingTheme(
            large = prefs.largeText,
            contrast = prefs.highContrast,
        ) {
            val navController = rememberNavController()
            val backStackEntry by navController.currentBackStackEntryAsState()
            // Before the first back stack entry exists, the route falls back to "today", so both
            // bars treat startup as the Today tab.
            val currentRoute = backStackEntry?.destination?.route ?: "today"
            val owner = LocalLifecycleOwner.current
            // Keyed on owner and vm, so the observer is moved if either changes; onDispose removes
            // it so an old observer never keeps calling into the view model.
            DisposableEffect(owner, vm) {
                // Forward foreground/background changes to the view model.
                val obs = LifecycleEventObserver { _, e ->
                    when (e) {
                        Lifecycle.Event.ON_PAUSE -> vm.onBackgrounded()
                        Lifecycle.Event.ON_RESUME -> vm.onForegrounded()
                        else -> {}
                    }
                }
                // A newly added lifecycle observer is replayed the events up to the current state,
                // so registering while already resumed calls vm.onForegrounded straight away.
                owner.lifecycle.addObserver(obs); onDispose { owner.lifecycle.removeObserver(obs) }
            }
            // Reminders are reconciled on every resume.
            DisposableEffect(owner, vm) { observeResume(owner, vm) }
            // Match system bar icon contrast to the resolved theme.
            val dark = (localizedConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
            val prefsState = rememberUpdatedState(prefs)
            // SideEffect runs after every successful composition, so the window follows each theme
            // and route change without any separate listener.
            SideEffect {
                updateWindowChrome(activity, currentRoute, dark, prefsState)
            }

            // Destinations, titles and icons are parallel lists read by the same index in the
            // bottom bar, so adding or reordering a tab means changing all three in step.
            val destinations = listOf("today", "learn", "nearby", "alerts", "me")
            val titles = listOf(
                R.string.today, R.string.learn, R.string.nearby, R.string.alerts,
                R.string.me,
            )
            val icons = listOf(
                R.drawable.ms_home, R.drawable.ms_learn, R.drawable.ms_location,
                R.drawable.ms_reminder, R.drawable.ms_profile,
            )

            // rememberSaveable keeps the dialog flags and tour step across configuration changes
            // such as rotation or the language switch.
            val showHelpState = rememberSaveable { mutableStateOf(false) }
            var showHelp by showHelpState
            val showTourState = rememberSaveable { mutableStateOf(false) }
            var showTour by showTourState
            // startTour and the onStartTour callback passed to the routes both rewind it to 0.
            val tourStepState = rememberSaveable { mutableIntStateOf(0) }
            var tourStep by tourStepState

            // The grant result goes straight to the view model, so a denied request stores
            // notifications as off.
            val notificationPermissionLauncher = rememberLauncherForActivityResult(
                contract = ActivityResultContracts.RequestPermission(),
            ) { granted -> vm.toggle("notifications", granted) }
            // Turning notifications on asks for the runtime permission where the OS requires it.
            val requestNotificationAmendment: (Boolean) -> Unit = { requested ->
                if (!requested) {
                    vm.toggle("notifications", false)
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // On API 33 and up the stored value waits for the permission result; older
                    // versions have no runtime permission, so the value is set at once.
                    notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    vm.toggle("notifications", true)
                }
            }
            val resetEpoch by vm.resetEpoch.collectAsStateWithLifecycle()
            // Keyed on the epoch value: the initial 0 does nothing, and each increase, for example
            // 1 to 2, navigates exactly once, even across later recompositions.
            LaunchedEffect(resetEpoch) {
                // After a profile reset, return to the Today tab.
                if (resetEpoch > 0) {
                    navController.navigate("today") {
                        // Popping inclusively to the start destination clears the whole stack
                        // without saving state, so tab histories are dropped before Today is
                        // pushed fresh.
                        popUpTo(navController.graph.startDestinationId) { inclusive = true }
                    }
                }
            }

            // Resolved here because click lambdas are not composable and cannot call
            // stringResource themselves.
            val dialerTitle = stringResource(R.string.dialer_missing)
            val emergencyDial = stringResource(R.string.emergency_dial)
            // The 999 shortcut is shown only for an eligible emergency service in the catalogue.
            val emergencyService = vm.graph.catalogue.services.firstOrNull {
                it.number == "999" &&
                    SafetyRules.emergencyEligible(
                        it, Instant.now(),
                    )
            }
            // Closes help before opening the tour, so the two dialogs never show together.
            val startTour: () -> Unit = {
                showHelp = false
                tourStep = 0
                showTour = true
            }

            val actionError by vm.actionError.collectAsStateWithLifecycle()
            val snackbarHostState = remember { SnackbarHostState() }
            val errorText = stringResource(R.string.error_generic)
            // Keyed on the flag, so the effect restarts when it turns true, shows the text and
            // suspends until the snackbar is dismissed or times out.
            LaunchedEffect(actionError) {
                if (actionError) {
                    snackbarHostState.showSnackbar(errorText)
                    // Clearing only after showSnackbar returns keeps the flag true while the
                    // message is on screen.
                    vm.clearActionError()
                }
            }

            Surface(Modifier.fillMaxSize()) {
                Scaffold(
                    topBar = {
                        // The pause screen has no top bar.
                        if (currentRoute != "pause") {
                            Column {
                                TopAppBar(
                                    title = {
                                        Text(stringResource(R.string.app_name))
                                    },
                                    navigationIcon = {
                                        if (currentRoute !in destinations) {
                                            IconButton(
                                                onClick = { navController.popBackStack() },
                                                modifier = Modifier.testTag("back"),
                                            ) {
                                                Icon(painterResource(R.drawable.ms_back), contentDescription = stringResource(R.string.back))
                                            }
                                        }
                                    },
                                    actions = {
                                        emergencyService?.let { svc ->
                                            TextButton(
                                                onClick = { dial(activity, svc.number, dialerTitle) },
                                                modifier = Modifier
                                                    .testTag("emergency_999")
                                                    .semantics { contentDescription = emergencyDial },
                                            ) { Text("999") }
                                        }
                                        TextButton(
                                            onClick = { vm.toggle("bengali", !prefs.bengali) },
                                            modifier = Modifier.testTag("language_switch"),
                                        ) { Text(if (prefs.bengali) "EN" else "বাংলা") }
                                        IconButton(
                                            onClick = { showHelp = true },
                                            modifier = Modifier.testTag("help"),
                                        ) {
                                            Icon(painterResource(R.drawable.ms_help), contentDescription = stringResource(R.string.help))
                                        }
                                    },
                                )
                                // Security banner linking to the security settings screen.
                                if (prefs.securityIssue && currentRoute != "profile-security") {
                                    Surface(color = MaterialTheme.colorScheme.errorContainer) {
                                        TextButton(
                                            onClick = { navController.navigate("profile-security") },
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .heightIn(min = 48.dp),
                                        ) { Text(stringResource(R.string.security_warning)) }
                                    }
                                }
                            }
                        }
                    },
                    bottomBar = {
                        // Every route but pause shows the tabs, with its owning tab active.
                        BottomTabsContent(currentRoute, titles, destinations, icons, navController)
                    },
                    snackbarHost = { SnackbarHost(snackbarHostState) },
                ) { inner ->
                    NavHost(navController, startDestination = "today", modifier = Modifier.padding(inner)) {
                        // Screens get the permission-aware toggle instead of calling vm.toggle
                        // themselves, so every notification switch goes through the same
                        // permission check.
                        GraphRoutes(
                            vm = vm,
                            navController = navController,
                            activity = activity,
                            onNotificationsToggle = requestNotificationAmendment,
                            onStartTour = {
                                tourStep = 0
                                showTour = true
                            },
                        )
                    }
                }
            }

            // The help panel lists the services to dial and offers the tour, which replaces it, and
            // the quick exit.
            if (showHelp) {
                AlertDialog(
                    onDismissRequest = { showHelp = false },
                    confirmButton = {
                        TextButton(onClick = { showHelp = false }) { Text(stringResource(R.string.close)) }
                    },
                    title = { Text(stringResource(R.string.help)) },
                    text = {
                        helpDialog(vm, showTourState, tourStepState, showHelpState, { resetAndPause(navController, showHelpState, showTourState) }, activity, dialerTitle, prefsState)
                    },
                )
            }

            if (showTour) {
                // Four-step tour; each step opens the matching tab.
                val tourRoutes = listOf("learn", "nearby", "alerts", "me")
                val tourTexts = listOf(
                    R.string.tour_learn, R.string.tour_services, R.string.tour_alerts,
                    R.string.tour_me,
                )
                // Runs when the tour opens and on every step change, moving to that step's tab;
                // launchSingleTop stops a repeat entry when already on that route.
                LaunchedEffect(tourStep) {
                    navigateToTourTab(tourRoutes, tourStepState, navController)
                }
                AlertDialog(
                    onDismissRequest = { showTour = false },
                    confirmButton = {
                        TextButton(
                            onClick = {
                                if (tourStep == 3) {
                                    showTour = false
                                } else {
                                    tourStep += 1
                                }
                            },
                            modifier = Modifier.testTag("tour_next"),
                        ) {
                            // The same step check as the click handler, so the button shows
                            // "finish" exactly when pressing it will close the tour.
                            Text(stringResource(if (tourStep == 3) R.string.finish else R.string.next))
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { showTour = false }) { Text(stringResource(R.string.skip)) }
                    },
                    title = { Text(stringResource(R.string.show_me) + " · " + (tourStep + 1) + "/4") },
                    text = { tourText(tourTexts, tourStepState) },
                )
            }
        }
    }
}

/*
 * Provides the helpers behind the wellbeing root screen: a resume observer, window chrome updates,
 * state accessors, navigation helpers and the bottom tab bar. On each resume the view model
 * reconciles reminders. The status bar icons and screenshot blocking follow the current route and
 * the stored preferences. Navigation either stays rooted at "today" or wipes the whole back stack
 * for "pause", and the bottom tabs are hidden on that route.
 */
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
    if (readPreferences(preferences).protectScreen || route.startsWith("reminder/") || route in setOf("profile", "profile-details", "profile-appearance", "profile-security", "profile-consent", "period", "period-edit/{id}", "maternity", "life-stages", "hygiene/fit/bra", "hygiene/fit/underwear", "alerts", "reminder/{id}")) {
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
private fun readPreferences(state: State<UserPreferences>): UserPreferences = state.value

/** The bottom tab a route belongs to, so the tab stays lit on the pages opened from it. */
internal fun owningTab(route: String): String = when (route.substringBefore('/')) {
    "today", "profile", "profile-details", "profile-security", "profile-consent", "profile-appearance", "period", "period-edit", "hygiene", "maternity", "life-stages", "journey" -> "today"
    "learn", "saved", "topic", "lesson" -> "learn"
    "nearby", "service", "contexts", "care-visit", "worker-guide" -> "nearby"
    "alerts", "reminder" -> "alerts"
    else -> "me"
}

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
private fun BottomTabsContent(route: String, tabLabels: List<Int>, tabRoutes: List<String>, tabIcons: List<Int>, navController: NavHostController) {
    // Keying remember on navController reuses one click lambda across recompositions until the
    // controller changes.
    if (route != "pause") AccessibleBottomTabs(tabRoutes, tabLabels, tabIcons, owningTab(route), remember(navController) { { it: String -> navigateTo(navController, it) } })
}

/*
 * Registers every destination of the app on the root NavHost. Each route reaches its screen
 * through the wrappers below, which turn screen events into route strings; notification switches
 * go through onNotificationsToggle, so the permission check is shared, and onStartTour opens the
 * tour from Me.
 */
internal fun NavGraphBuilder.GraphRoutes(
    vm: WellbeingViewModel,
    navController: NavHostController,
    activity: ComponentActivity,
    onNotificationsToggle: (Boolean) -> Unit,
    onStartTour: () -> Unit,
) {
    composable("today") { TodayPage(vm, navController) }
    composable("learn") { LearnPage(vm, navController) }
    composable("saved") { SelectedKnowledgePage(vm, navController) }
    composable("nearby") { NearbyPage(vm, navController) }
    composable("alerts") { AlertsPage(vm, navController, onNotificationsToggle) }
    composable("me") { MeDestination(vm, navController, onNotificationsToggle, onStartTour) }
    composable("topic/{id}") { TopicDestination(vm, navController, it) { route -> navigateTo(navController, route) } }
    composable("profile") { FullProfileDestination(vm, navController) }
    composable("profile-details") { LegacyProfileDetailsDestination(vm, navController) }
    composable("profile-security") { ProfileSecurityDestination(vm, navController) }
    composable("profile-consent") { LocalConsentScreen(vm) }
    composable("profile-appearance") { AppearanceScreen(vm) }
    composable("period") { PeriodCareDestination(vm, navController) }
    composable("period-edit/{id}") { periodEditorDestination(vm, navController, this, it) }
    composable("hygiene") { hygieneDestination(vm, navController, this, it) }
    // One screen serves both fit guides: the Boolean is true for the bra route.
    composable("hygiene/fit/bra") { FitGuideScreen(vm, true) }
    composable("hygiene/fit/underwear") { FitGuideScreen(vm, false) }
    composable("maternity") { maternityDestination(vm, navController, this, it) }
    composable("life-stages") { lifeStageDestination(vm, navController, this, it) }
    composable("account") { AccountScreen(vm) }
    composable("lesson/{id}") { lessonDestination(vm, activity, navController, this, it) }
    composable("service/{id}") { serviceDestination(vm, activity, this, it) }
    // reminder/plan/{planId} has three segments and reminder/{id} two, so reminder/plan/x always
    // matches the plan destination.
    composable("reminder/plan/{planId}") { reminderEditorDestination(vm, activity, onNotificationsToggle, navController, this, it) }
    composable("reminder/{id}") { reminderDestination(vm, activity, onNotificationsToggle, navController, this, it) }
    composable("area") { areaDestination(vm, navController, this, it) }
    composable("stage") { StageScreen(vm) }
    composable("journey") { JourneyScreen(vm) }
    composable("contexts") { ContextsScreen(vm) }
    composable("care-visit") { careVisitDestination(vm, navController, this, it) }
    composable("worker-guide", content = ruralHealthWorkerRoute(vm, navController))
    composable("privacy") { PrivacyScreen() }
    composable("about") { AboutScreen(vm) }
    // A quiet screen built inline from string resources, with no model access.
    composable("pause") {
        Column(
            modifier = Modifier.fillMaxSize().padding(28.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            Text(stringResource(R.string.quiet_view), style = MaterialTheme.typography.headlineLarge)
            Spacer(Modifier.height(16.dp))
            Text(stringResource(R.string.quiet_body))
            // Leaves the pause screen and drops it from the back stack.
            TextButton(
                onClick = {
                    navController.navigate("today") {
                        // Pops every entry above pause, and pause itself, before pushing
                        // today. Back from today then goes to whatever was beneath pause.
                        popUpTo("pause") { inclusive = true }
                    }
                },
                modifier = Modifier.heightIn(min = 48.dp),
            ) {
                Text(stringResource(R.string.return_app))
            }
        }
    }
}

/*
 * Each page hands its screen the shared WellbeingViewModel plus callbacks that turn screen events
 * into route strings on the same NavHostController. Screens only raise events; the routes live
 * here, so a renamed route must be changed here and at its graph registration.
 */
// Composable destinations for today, learning, nearby services and alerts, each wired to the
// navigation controller.

@Composable
private fun TodayPage(model: WellbeingViewModel, controller: NavHostController) {
    // Topic ids are appended to the "lesson/" prefix, so id 7 becomes "lesson/7". Learn, nearby
    // and alerts go through the navigate helper, while the other callbacks call the controller
    // directly.
    TodayScreen(
        vm = model,
        openLesson = { controller.navigate("lesson/$it") },
        learn = { navigateTo(controller, "learn") },
        services = { navigateTo(controller, "nearby") },
        reminders = { navigateTo(controller, "alerts") },
        navigate = { controller.navigate(it) }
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
        area = { controller.navigate("area") },
        service = { controller.navigate("service/$it") },
        contexts = { controller.navigate("contexts") },
        careVisit = { controller.navigate("care-visit") },
        workerGuide = { controller.navigate("worker-guide") }
    )
}

@Composable
private fun AlertsPage(model: WellbeingViewModel, controller: NavHostController, notifications: (Boolean) -> Unit) {
    // notifications is passed through from the caller unchanged. navigate hands its string
    // straight to the controller as a route.
    AlertsScreen(
        vm = model,
        add = { controller.navigate("reminder/new") },
        edit = { controller.navigate("reminder/$it") },
        notifications = notifications,
        navigate = { controller.navigate(it) }
    )
}

/*
 * Builds the navigation pieces for the wellbeing root: an animated transition between tabs, a
 * check for which routes show the bottom menu, and small composable wrappers that connect screens
 * to a NavHostController. The transition spec compares the tab positions of the source and target
 * routes to choose a slide direction. Each wrapper reads any route argument from its back stack
 * entry. It then turns the screen's callbacks into navigate calls, either straight on the
 * controller or through a passed-in navigate function. The Me wrapper also writes the menu index
 * and visibility state, which the caller owns.
 */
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

/** The route the NavHost starts on. */
private const val WellbeingStartDestination = "today"

/** Position of the route's owning tab in the bottom bar. */
private fun wellbeingTabIndex(route: String?): Int = listOf("today", "learn", "nearby", "alerts", "me").indexOf(owningTab(route.orEmpty()))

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
    notifications: (Boolean) -> Unit,
    onStartTour: () -> Unit,
) {
    // The last lambda starts the tour, which the root shell owns.
    MeScreen(
        model,
        { navController.navigate(it) },
        notifications,
        onStartTour,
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

/*
 * Turns navigation back-stack entries into calls to the wellbeing feature screens, with one
 * private composable for each destination. Each one reads its route arguments from the entry's
 * arguments bundle and passes the shared view model through unchanged. Navigation callbacks are
 * lambdas over the NavHostController, wrapped in remember keyed on that controller, so the same
 * lambda instance survives recomposition until the controller changes. Forward callbacks call
 * navigate with a route string, while most back callbacks pop the back stack.
 */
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
    // The screen supplies the whole route, such as "lesson/3" for a related lesson.
    val onOpen = remember(navController) { { route: String -> navController.navigate(route); Unit } }
    // Unlike the period editor, a missing id is passed on as an empty id, which no lesson has.
    return LessonScreen(model, entry.arguments?.getString("id").orEmpty(), activity, onOpen)
}

/**
 * No navigation callbacks are built here; the screen gets only the view model, the possibly null
 * id and the activity.
 */
@Composable private fun serviceDestination(model: WellbeingViewModel,activity: ComponentActivity,animatedScope: AnimatedContentScope,entry: NavBackStackEntry) {
    return ServiceScreen(model, entry.arguments?.getString("id"), activity)
}

/**
 * This always opens a blank reminder with "new", and onOpen, the notifications switch, comes from
 * the caller rather than from navController.
 */
@Composable private fun reminderEditorDestination(model: WellbeingViewModel,activity: ComponentActivity,onOpen: (Boolean) -> Unit,navController: NavHostController,animatedScope: AnimatedContentScope,entry: NavBackStackEntry) {
    val onBack = remember(navController) { { navController.popBackStack(); Unit } }
    // The plan id arrives URL-encoded in the route.
    return ReminderEditor(model, "new", activity, onOpen, onBack, entry.arguments?.getString("planId")?.let(Uri::decode))
}

@Composable private fun reminderDestination(model: WellbeingViewModel,activity: ComponentActivity,onOpen: (Boolean) -> Unit,navController: NavHostController,animatedScope: AnimatedContentScope,entry: NavBackStackEntry) {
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
    val onBack = remember(navController) { { navigateTo(navController, "nearby") } }
    return CareVisitPreparationScreen(model, onBack)
}

/*
 * Builds parts of the wellbeing feature's UI: route content for the rural health worker guide, a
 * scrollable help panel and a single tour text line. The help panel lists services from the view
 * model's catalogue, hides emergency services that are not eligible at the current time, and dials
 * the chosen number. Its tour button and the tour text share tour state held by the caller.
 * tourText reads a string resource id from a list of steps at the current tour position.
 */
// Content of the rural health worker guide route.
private fun ruralHealthWorkerRoute(
    model: WellbeingViewModel,
    controller: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    RuralHealthWorkerGuideScreen(
        model,
        { navigateTo(controller, "nearby") },
        { controller.navigate("profile-security") },
    )
}

/**
 * The tour and help flags are owned by the caller and only written here, so whatever observes them
 * decides what shows next. The activity and source are passed to dial for each listed service.
 */
@Composable private fun helpDialog(
    model: WellbeingViewModel,
    tourStarted: MutableState<Boolean>,
    tourIndex: MutableIntState,
    showingHelp: MutableState<Boolean>,
    onQuickExit: () -> Unit,
    activity: ComponentActivity,
    source: String,
    preferences: State<UserPreferences>
) {
    // The column scrolls because the service list can be long. Emergency eligibility is checked
    // against Instant.now() during composition, so the filtered list only changes when this panel
    // recomposes.
    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .testTag("help_dialog"),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(stringResource(R.string.help_body))
        // Emergency services are only listed while they are currently eligible.
        model.graph.catalogue.services.filter { it.emergency == false || SafetyRules.emergencyEligible(it, Instant.now()) }.forEach { support ->
            OutlinedButton(
                onClick = { dial(activity, support.number, source) },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
            ) {
                // Reading preferences.value here makes the label recompose when the language flag
                // changes, and the name is rendered in Bengali when that flag is set.
                Text(support.number + " · " + support.name.text(preferences.value.bengali))
            }
        }
        // Starts the tour at step 0 and closes the help panel.
        TextButton(
            onClick = {
                writeFirstFlag(tourStarted, true)
                tourIndex.intValue = 0
                writeSecondFlag(showingHelp, false)
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .testTag("show_tour")
        ) { Text(stringResource(R.string.show_me)) }
        // Quick exit is handed entirely to the caller's callback and resets no state here.
        TextButton(
            onClick = onQuickExit,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .testTag("quick_exit")
        ) { Text(stringResource(R.string.quick_exit)) }
        Text(stringResource(R.string.exit_limits), style = MaterialTheme.typography.bodyMedium)
        Text(
            stringResource(R.string.availability_note),
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * steps holds string resource ids, and the position given by tourIndex(index) must lie inside
 * steps or the lookup throws.
 */
@Composable private fun tourText(steps: List<Int>, index: MutableIntState) {
    Text(
        text = stringResource(steps[readIntState(index)]),
        modifier = Modifier.testTag("tour_text")
    )
}
