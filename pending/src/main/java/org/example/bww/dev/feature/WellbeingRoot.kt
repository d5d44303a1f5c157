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
