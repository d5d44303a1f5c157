/*
 * Drives the app's root shell through the Compose test rule inherited from AppTest and checks what
 * appears on screen and what the activity starts. The tests cover opening on Today, switching
 * language both ways, the help dialog and the tour, the emergency button, the notification
 * permission round trip, and the banner shown for an unreadable profile store. They also cover the
 * secure window flag and the quick exit screen. After each click that writes a setting, a test
 * waits on the stored preference value before it asserts anything further, because the write
 * finishes later.
 */
package org.example.bww.dev

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.WindowManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.example.bww.dev.core.data.preferencesStore
import org.example.bww.dev.core.model.SafetyRules
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The root shell: start, language, help, tour, 999, permission, banner, window flags, quick exit. */
class ShellTest : AppTest() {
    /**
     * Takes the next intent the activity started, which removes it from the shadow's queue, and
     * keeps it only if it is a dial. It returns the URI's scheme-specific part, which the tests
     * compare with a number such as "109". It returns null when nothing was started or the intent
     * was not a dial.
     */
    private fun dialed(): String? = shadowOf(compose.activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_DIAL }?.data?.schemeSpecificPart
    /**
     * The infix and binds tighter than !=, so the flags are masked first; the result is true
     * exactly when FLAG_SECURE is set.
     */
    private fun secure() = compose.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0

    @Test
    fun opensOnTodayAndSwitchesLanguageBothWays() {
        tag("screen_today").assertIsDisplayed()
        // The switch is labelled with the language it switches to: this label while English is
        // active, and EN once Bengali is on.
        tag("language_switch").assertTextEquals("বাংলা")
        click("language_switch")
        // The click only starts the preference write, and waiting for the stored flag keeps the
        // checks below from reading the old language.
        compose.waitUntil(5_000) { vm.prefs.value.bengali }
        tag("language_switch").assertTextEquals("EN")
        // Every tab now speaks Bengali, from the values-bn resources.
        text(bengali(R.string.today)); text(bengali(R.string.ms_fill_profile))
        tab("learn"); text(bengali(R.string.search_topics))
        tab("nearby"); text(bengali(R.string.step10_care_visit))
        tab("alerts"); text(bengali(R.string.add_reminder))
        tab("me"); text(bengali(R.string.reset_data))
        // Dialogs, windows of their own, speak it too.
        click("help"); text(bengali(R.string.help)); text(bengali(R.string.quick_exit))
        // The tour opens at its Learn step, and Skip closes it without walking through the rest.
        click("show_tour"); tag("tour_text").assertTextEquals(bengali(R.string.tour_learn))
        clickText(bengali(R.string.skip)); waitGone("tour_text")
        click("language_switch")
        compose.waitUntil(5_000) { !vm.prefs.value.bengali }
        text("বাংলা"); text(string(R.string.today))
    }

    @Test
    fun helpDialsAListedServiceAndStartsTheTourWalkedToItsEnd() {
        click("help")
        // Choosing a listed service must start a dial intent that carries that service's number.
        clickText("109 · Helpline for women and children")
        assertEquals("109", dialed())
        click("show_tour")
        tag("tour_text").assertTextEquals(string(R.string.tour_learn))
        // Three taps move the tour from the Learn step to the Me step, which is the last one. Its
        // button reads Finish, and one more tap closes the tour and leaves the Me screen showing.
        repeat(3) { click("tour_next") }
        tag("tour_text").assertTextEquals(string(R.string.tour_me))
        text(string(R.string.finish))
        click("tour_next")
        waitGone("tour_text")
        tag("screen_me")
        // From Me, the tour starts again at its first step and is skipped.
        clickText(string(R.string.show_me))
        tag("tour_text").assertTextEquals(string(R.string.tour_learn))
        clickText(string(R.string.skip))
        waitGone("tour_text")
    }

    @Test
    fun emergencyButtonFollowsTheCatalogueAndOpensTheDialer() {
        tag("screen_today")
        // The button is expected exactly when the catalogue holds a service numbered 999 that
        // SafetyRules allows at this instant, so the test holds whichever way the bundled data and
        // the clock fall.
        val eligible = vm.graph.catalogue.services.any { it.number == "999" && SafetyRules.emergencyEligible(it, Instant.now()) }
        assertEquals(eligible, has("emergency_999"))
        if (eligible) { click("emergency_999"); assertEquals("999", dialed()) }
    }

    @Test
    fun notificationSwitchAsksForThePermissionAndStoresTheAnswer() {
        tab("alerts")
        // Each answer clicks the switch and checks that the launched request asks for
        // POST_NOTIFICATIONS alone. It then returns the result a system permission dialog would
        // and waits until the stored flag matches the answer. Denial runs first, so the second
        // call also shows that the switch asks again after a refusal.
        fun answer(granted: Boolean) {
            clickText(string(R.string.notifications))
            val request = shadowOf(compose.activity).nextStartedActivityForResult.intent
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.toList())
            // Granting on the shadow application as well makes later permission checks agree with
            // the result delivered below.
            if (granted) shadowOf(compose.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            shadowOf(compose.activity).receiveResult(request, Activity.RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(Manifest.permission.POST_NOTIFICATIONS)).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result)))
            compose.waitUntil(5_000) { vm.prefs.value.notifications == granted }
        }
        answer(false)
        answer(true)
    }

    @Test
    fun unreadableStoredProfileShowsTheSecurityBannerLeadingToSecurity() {
        tag("screen_today")
        // The profile key is overwritten with a value that cannot be read back as a profile, which
        // triggers the security warning.
        runBlocking { compose.activity.preferencesStore.edit { it[stringPreferencesKey("a07_health_v1")] = "{" } }
        // The unreadable store leaves every setting at its default, Bengali included.
        clickText(bengali(R.string.security_warning))
        // The wait ends when Today and the banner are both gone; the back tag then confirms that a
        // screen has opened over the shell.
        compose.waitUntil(5_000) { !has("screen_today") && compose.onAllNodes(androidx.compose.ui.test.hasText(bengali(R.string.security_warning))).fetchSemanticsNodes().isEmpty() }
        tag("back")
    }

    @Test
    fun sensitiveRoutesAndScreenProtectionSecureTheWindow() {
        tag("screen_today")
        // Today starts without FLAG_SECURE, while Alerts and the profile details set it on their
        // own; once Screen protection is on, Today keeps the flag too.
        assertFalse(secure())
        tab("alerts"); tag("screen_alerts")
        assertTrue(secure())
        tab("me"); click("profile_details"); tag("default_avatar")
        assertTrue(secure())
        tab("me")
        clickText(string(R.string.screen_protection))
        compose.waitUntil(5_000) { vm.prefs.value.protectScreen }
        tab("today"); tag("screen_today")
        assertTrue(secure())
    }

    @Test
    fun quickExitShowsThePauseScreenAndReturnsToToday() {
        tab("learn")
        click("help")
        // Quick exit shows a quiet view with no navigation bar, and Return lands on Today, not on
        // Learn where the user started.
        click("quick_exit")
        text(string(R.string.quiet_view))
        assertFalse(has("nav_today"))
        clickText(string(R.string.return_app))
        tag("screen_today")
    }
}
