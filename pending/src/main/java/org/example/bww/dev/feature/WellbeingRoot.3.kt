/*
 * Hosts the app's navigation shell: a Scaffold with a top bar, a bottom tab bar and a NavHost
 * whose routes all share one WellbeingViewModel and one NavController. On first composition it
 * starts loading, a remote refresh and a repeating health feed refresh, each keyed on the model so
 * it restarts only if the model instance changes. Window security comes from two places: a
 * destination-change listener sets or clears FLAG_SECURE through shouldSecureScreen, and activity
 * resume and pause hooks report elapsed time to ProfileLock and bump a counter that re-registers
 * that listener. Tab selection always updates the model before navigating to the tab's route.
 */
package org.example.bww.dev.feature

import android.os.SystemClock
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

import org.example.bww.dev.R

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
