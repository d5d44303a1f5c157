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
            largeText = prefs.largeText,
            highContrast = prefs.highContrast,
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
                val obs = androidx.lifecycle.LifecycleEventObserver { _, e ->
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
            // Match system bar icon contrast to the resolved theme.
            val dark = (localizedConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
            // SideEffect runs after every successful composition, so the window follows each theme
            // change without any separate listener.
            SideEffect {
                val window = activity.window
                WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = !dark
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
            var showHelp by rememberSaveable { mutableStateOf(false) }
            var showTour by rememberSaveable { mutableStateOf(false) }
            // startTour from the help dialog keeps the current step, while the onStartTour
            // callback passed to the routes rewinds it to 0.
            var tourStep by rememberSaveable { mutableIntStateOf(0) }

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
                                                Icon(painterResource(R.drawable.ms_arrow_back), contentDescription = stringResource(R.string.back))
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
                        if (currentRoute in destinations) {
                            NavigationBar {
                                destinations.forEachIndexed { index, item ->
                                    NavigationBarItem(
                                        selected = currentRoute == item,
                                        onClick = {
                                            navController.navigate(item) {
                                                // Saving on pop, launchSingleTop and restoreState
                                                // give each tab its own back stack, and tapping the
                                                // current tab again does not push a duplicate.
                                                popUpTo(navController.graph.startDestinationId) { saveState = true }
                                                launchSingleTop = true
                                                restoreState = true
                                            }
                                        },
                                        icon = { Icon(painterResource(icons[index]), contentDescription = null) },
                                        label = { Text(stringResource(titles[index])) },
                                    )
                                }
                            }
                        }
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

            // The help dialog's only action besides closing is startTour, which replaces it with
            // the tour.
            if (showHelp) {
                AlertDialog(
                    onDismissRequest = { showHelp = false },
                    confirmButton = {
                        TextButton(onClick = { showHelp = false }) { Text(stringResource(R.string.close)) }
                    },
                    title = { Text(stringResource(R.string.help)) },
                    text = {
                        Column {
                            Text(stringResource(R.string.return_loop))
                            Text(stringResource(R.string.safety_999))
                            Text(stringResource(R.string.privacy_line))
                            TextButton(onClick = startTour) { Text(stringResource(R.string.show_me)) }
                        }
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
                    navController.navigate(tourRoutes[tourStep]) { launchSingleTop = true }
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
                    text = { Text(stringResource(tourTexts[tourStep])) },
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

/*
 * Hosts the app's navigation shell: a Scaffold with a top bar, a bottom tab bar and a NavHost
 * whose routes all share one WellbeingViewModel and one NavController. On first composition it
 * starts loading, a remote refresh and a repeating health feed refresh, each keyed on the model so
 * it restarts only if the model instance changes. Window security comes from two places: a
 * destination-change listener sets or clears FLAG_SECURE through shouldSecureScreen, and activity
 * resume and pause hooks report elapsed time to ProfileLock and bump a counter that re-registers
 * that listener. Tab selection always updates the model before navigating to the tab's route.
 */
@Composable
fun WellbeingRoot(model: WellbeingViewModel = viewModel()) {
    // Each LaunchedEffect runs in its own coroutine, so load and refreshRemoteContent start
    // concurrently and neither waits for the other.
    LaunchedEffect(model) { model.load() }
    LaunchedEffect(model) { model.refreshRemoteContent() }
    // Refresh the health feed every 15 minutes while the root is composed.
    LaunchedEffect(model) {
        while (true) {
            // 900,000 ms is 15 × 60 × 1000. The delay comes before the first refresh, so the feed
            // is not refreshed at once. The loop ends only when the effect's coroutine is
            // cancelled, either on leaving composition or when model changes.
            kotlinx.coroutines.delay(900_000L)
            model.refreshHealthFeed()
        }
    }
    val controller = rememberNavController()
    val activity = LocalContext.current as ComponentActivity
    // Incremented on every resume. Because it is a key of the security effect below, each change
    // disposes that effect and re-registers the destination listener.
    var secureWindowToken by remember { mutableIntStateOf(0) }
    val screenSecurityEnabled by model.screenSecurityEnabled.collectAsStateWithLifecycle()
    // Held in the root rather than inside the me destination, so the section index and dialog flag
    // survive navigating away from that screen and back while the root stays composed.
    val meSectionIndex = remember { mutableIntStateOf(0) }
    val meDialogVisible = remember { mutableStateOf(false) }
    // Passed to screens that switch tabs themselves. The model is told first, so its selection
    // matches the destination about to be shown; requireByStaticRoute then maps the tab key to its
    // navigation route.
    val selectTab: (String) -> Unit = { tab ->
        model.selectTab(tab)
        controller.navigate(WellbeingTab.requireByStaticRoute(tab).route)
    }

    // Applies FLAG_SECURE on every destination change when the current screen needs it.
    DisposableEffect(controller, model, activity, secureWindowToken, screenSecurityEnabled) {
        // NavController calls a newly added listener at once with the current destination, if
        // there is one. The flag is therefore applied as soon as the listener is registered, not
        // only on the next navigation.
        val listener = NavController.OnDestinationChangedListener { _, _, _ ->
            val shouldSecureWindow = shouldSecureScreen(model, screenSecurityEnabled)
            if (shouldSecureWindow) {
                // Passing FLAG_SECURE as both value and mask turns on only that bit and leaves the
                // other window flags unchanged.
                activity.window.setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
                )
            } else {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
        controller.addOnDestinationChangedListener(listener)
        // The flag is cleared whenever the effect restarts on a key change. The new listener then
        // sets it again if the current screen still needs it.
        onDispose {
            controller.removeOnDestinationChangedListener(listener)
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    // Keyed on Unit, so the lifecycle observer is added only once, when the root enters
    // composition.
    DisposableEffect(Unit) {
        // Only ever clears FLAG_SECURE, and only when the screen is not meant to be secured;
        // setting the flag is left to the destination listener.
        val cleanupWindow = {
            if (!shouldSecureScreen(model, screenSecurityEnabled)) {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
        fun onResume() {
            // ProfileLock receives the monotonic elapsedRealtime clock, which keeps counting
            // during sleep and ignores wall-clock changes. It also gets the current route, which
            // may be null before any destination exists, and a navigate callback it may call with
            // a route.
            ProfileLock.onActivityResume(
                model = model,
                elapsedRealtime = SystemClock.elapsedRealtime(),
                currentDestination = controller.currentBackStackEntry?.destination?.route,
                navigate = { route -> controller.navigate(route) }
            )
            // The token is bumped after ProfileLock has had its chance to navigate. This restarts
            // the security effect, so the flag is re-evaluated for whichever destination is now
            // current.
            secureWindowToken += 1
            cleanupWindow()
        }
        fun onPause() {
            // The window is cleaned up before ProfileLock records the pause time.
            cleanupWindow()
            ProfileLock.onActivityPause(model, SystemClock.elapsedRealtime())
        }
        // ComponentActivity implements LifecycleOwner, so this cast holds for the activity
        // obtained above.
        val lifecycleOwner = activity as LifecycleOwner
        lifecycleOwner.lifecycle.addObserver(
            object : DefaultLifecycleObserver {
                // A lifecycle that is already resumed replays onResume to a newly added observer,
                // so this resume path also runs at startup.
                override fun onResume(owner: LifecycleOwner) {
                    onResume()
                }

                override fun onPause(owner: LifecycleOwner) {
                    onPause()
                }
            }
        )
        onDispose {}
    }

    // The bottom bar highlights selectedStaticRoute when it is non-null and falls back to
    // selectedTab otherwise.
    Scaffold(
        topBar = { scaffoldTopBar(controller, model) },
        bottomBar = {
            WellbeingBottomBar(
                tabs = model.bottomTabItems,
                selectedTab = model.selectedStaticRoute ?: model.selectedTab,
                onTabSelected = { tab ->
                    model.selectTab(tab)
                    controller.navigate(WellbeingTab.requireByStaticRoute(tab).route)
                }
            )
        },
    ) { padding ->
        NavHost(
            controller,
            "today",
            modifier = Modifier.padding(padding),
            enterTransition = { EnterTransition.None },
            exitTransition = { ExitTransition.None },
            popEnterTransition = { EnterTransition.None },
            popExitTransition = { ExitTransition.None },
        ) {
            // today is the NavHost's start destination. Every transition is None, so screens
            // switch without animation.
            composable("today") { TodayScreen(model, controller) }
            composable("learn") { LearnScreen(model, controller) }
            composable("saved") { SavedScreen(model, controller) }
            composable("nearby") { NearbyScreen(model, controller) }
            composable("alerts") { AlertsScreen(model, controller, selectTab) }
            composable("me") { MeScreen(model, controller, selectTab, meSectionIndex, meDialogVisible) }
            // The id path argument is read as a string and handed to the screen unchanged,
            // including null when it is absent.
            composable("topic/{id}") { TopicScreen(model, controller, it.arguments?.getString("id")) }
            composable("profile") { ProfileScreen(model, controller) }
            composable("profile-security") { ProfileSecurityScreen(model, controller) }
            composable("profile-consent") { LocalConsentScreen(model) }
            composable("profile-appearance") { AppearanceScreen(model, controller) }
            composable("period") { PeriodScreen(model, controller) }
            composable("period-edit/{id}") { PeriodEditScreen(model, controller, it.arguments?.getString("id")) }
            composable("hygiene") { HygieneScreen(model, controller) }
            // One screen serves both fit guides: the Boolean is true for the bra route and false
            // for the underwear route.
            composable("hygiene/fit/bra") { FitGuideScreen(model, true) }
            composable("hygiene/fit/underwear") { FitGuideScreen(model, false) }
            composable("maternity") { MaternityScreen(model, controller) }
            composable("life-stages") { LifeStagesScreen(model, controller) }
            composable("account") { AccountScreen(model) }
            composable("lesson/{id}") { LessonScreen(model, activity, controller, it.arguments?.getString("id")) }
            composable("service/{id}") { ServiceScreen(model, activity, it.arguments?.getString("id")) }
            // reminder/plan/{planId} has three segments and reminder/{id} has two, so a path like
            // reminder/plan/x always matches the plan destination.
            composable("reminder/plan/{planId}") {
                ReminderPlanScreen(model, activity, selectTab, controller, it.arguments?.getString("planId"))
            }
            composable("reminder/{id}") {
                ReminderScreen(model, activity, selectTab, controller, it.arguments?.getString("id"))
            }
            composable("area") { AreaScreen(model, controller) }
            composable("stage") { StageScreen(model) }
            composable("journey") { JourneyScreen(model) }
            composable("contexts") { ContextsScreen(model) }
            composable("care-visit") { CareVisitScreen(model, controller) }
            composable("worker-guide") { WorkerGuideScreen(model, controller) }
            composable("privacy") { PrivacyScreen() }
            composable("about") { AboutScreen(model) }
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
                            controller.navigate("today") {
                                // Pops every entry above pause, and pause itself, before pushing
                                // today. Back from today then goes to whatever was beneath pause.
                                popUpTo("pause") { inclusive = true }
                            }
                        },
                        modifier = Modifier.heightIn(min = 48.dp),
                    ) {
                        Text(stringResource(R.string.quiet_return))
                    }
                }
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
        { navigate(controller, "nearby") },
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
        // Marks the tour as not started and rewinds it to step 0, then sets showingHelp to true.
        TextButton(
            onClick = {
                setTourStarted(tourStarted, false)
                tourIndex.intValue = 0
                setShowingHelp(showingHelp, true)
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .testTag("show_tour")
        ) { Text(stringResource(R.string.show_tour)) }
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
        text = stringResource(steps[tourIndex(index)]),
        modifier = Modifier.testTag("tour_text")
    )
}
