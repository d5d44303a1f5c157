/*
 * Drives the Me tab through the shared test base. Each test opens the tab, walks its screens by
 * clicking text or test tags, and then polls vm.prefs until the view model's state matches what
 * the UI was told to do. The reset test also polls reminders, learning, the alarm list and the
 * database. The waits are needed because the UI step and the saved state are checked separately.
 * Both helpers, height and onFirstSetText, read the current semantics tree, so it must hold the
 * nodes they expect when they run.
 */
package org.example.bww.dev

import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performClick
import androidx.core.view.WindowCompat
import java.io.File
import kotlinx.coroutines.runBlocking
import org.example.bww.dev.core.model.LifeStage
import org.example.bww.dev.core.model.Stage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Me: appearance, the profile wizard, area, name and photo, consent, account, reset. */
class MeTest : AppTest() {
    /** The tallest node with this text: Me's heading, under the scaled fonts. */
    private fun height(label: String) = compose.onAllNodes(androidx.compose.ui.test.hasText(label), true).fetchSemanticsNodes().maxOf { it.size.height }

    @Test
    fun darkThemeLargeTextAndContrastChangeTheScreen() {
        tab("me"); tag("screen_me")
        // The heading's height is taken before any setting changes, so the large-text step can
        // later be checked as a strict increase over it.
        val before = height(string(R.string.app_name))
        clickText(string(R.string.theme_light)); clickText(string(R.string.theme_dark))
        compose.waitUntil(5_000) { vm.prefs.value.themeMode == "DARK" }
        compose.waitForIdle()
        // Dark mode is checked twice: once in prefs and once in the window, where the status bar
        // must no longer use light appearance.
        assertFalse(WindowCompat.getInsetsController(compose.activity.window, compose.activity.window.decorView).isAppearanceLightStatusBars)
        click("large_text")
        compose.waitUntil(5_000) { vm.prefs.value.largeText }
        // Large text is confirmed both in prefs and by the heading actually growing on screen,
        // which can lag behind the preference.
        compose.waitUntil(5_000) { height(string(R.string.app_name)) > before }
        clickText(string(R.string.full_profile)); clickText(string(R.string.a07_appearance)); tag("screen_appearance")
        click("high_contrast")
        compose.waitUntil(5_000) { vm.prefs.value.highContrast }
    }

    @Test
    fun profileWizardIsSavedAndTodayAndAlertsFollowIt() {
        tab("me"); clickText(string(R.string.full_profile)); tag("screen_profile")
        val field = compose.onNode(hasSetTextAction())
        // A 61-character name must leave Save disabled, so nothing is stored for this value.
        field.performTextReplacement("x".repeat(61))
        tag("screen_profile"); compose.onNode(androidx.compose.ui.test.hasText(string(R.string.save_changes))).assertIsNotEnabled()
        // The expected saved name has its outer spaces trimmed and its run of inner spaces
        // collapsed to one.
        field.performTextReplacement("  Rina   Akter ")
        clickText(string(R.string.a07_age_unanswered)); clickText(string(R.string.a07_age_age_25_34))
        clickText(string(R.string.save_changes))
        // The first Save stores step 0 together with the normalised name.
        compose.waitUntil(5_000) { vm.prefs.value.displayName == "Rina Akter" && 0 in vm.prefs.value.health.savedSteps }
        clickText(string(R.string.a07_life_unanswered)); clickText(string(R.string.a07_life_pregnant))
        clickText(string(R.string.save_changes))
        clickText(string(R.string.a07_answer_unanswered)); clickText(string(R.string.a07_answer_yes))
        clickText(string(R.string.save_changes))
        clickText(string(R.string.finish)); tag("screen_today")
        // Three Saves and Finish together are expected to mark four steps, 0 to 3, as saved.
        compose.waitUntil(5_000) { vm.prefs.value.health.savedSteps == setOf(0, 1, 2, 3) }
        assertEquals(LifeStage.PREGNANT, vm.prefs.value.health.lifeStage)
        text(string(R.string.full_profile))
        tab("alerts"); text(string(R.string.a07_plan_dates))
        // Once the profile is complete, the profile reminder row is expected to be absent from
        // Alerts.
        assertFalse(has("remind_profile-v1"))
        clickText(string(R.string.a07_open)); tag("screen_reminder")
    }

    @Test
    fun areaIsChosenBySearchingAnAliasAndCleared() {
        tab("me"); clickText(string(R.string.area)); tag("screen_area")
        clickText(string(R.string.choose))
        // Searching by the alias must still list the Dhaka entry.
        compose.onAllNodes(hasSetTextAction()).onFirstSetText("Dacca")
        clickText("ঢাকা / Dhaka")
        clickText(string(R.string.choose))
        // The same alias is typed and the same entry picked a second time before the district-only
        // sub-area search.
        compose.onAllNodes(hasSetTextAction()).onFirstSetText("Dacca")
        clickText("ঢাকা / Dhaka")
        clickText(string(R.string.a07_district_only))
        compose.onAllNodes(hasSetTextAction()).onFirstSetText("Saver")
        clickText("সাভার / Savar")
        click("save_area")
        // Saving stores the sub-area id and its district id together, so both are awaited.
        compose.waitUntil(5_000) { vm.prefs.value.adminChild == "upz-savar" && vm.prefs.value.adminDistrict == "dist-dhaka" }
        tab("me"); clickText(string(R.string.area)); clickText(string(R.string.clear_area))
        // Clearing the area blanks the district.
        compose.waitUntil(5_000) { vm.prefs.value.adminDistrict.isBlank() }
    }

    /**
     * Despite the helper's name, it writes into the last node that accepts text. That is the
     * search field of the chooser just opened. Idling first lets the field appear in the tree;
     * idling after lets the results update. If no such node exists, the index is -1 and the lookup
     * throws.
     */
    private fun androidx.compose.ui.test.SemanticsNodeInteractionCollection.onFirstSetText(value: String) {
        compose.waitForIdle()
        this[fetchSemanticsNodes().size - 1].performTextReplacement(value)
        compose.waitForIdle()
    }

    @Test
    fun nameAndPhotoArePickedSavedAndRemoved() {
        // A real 40×30 PNG is written to the cache directory, so the picker's answer can point at
        // an existing file URI.
        val png = File(compose.activity.cacheDir, "me.png").apply { outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        tab("me"); clickText(string(R.string.profile_photo)); tag("default_avatar")
        click("choose_photo")
        // Tapping choose_photo is expected to start an activity for result. Robolectric records
        // it, and the test delivers RESULT_OK with the file's URI as that activity's answer.
        val request = shadowOf(compose.activity).nextStartedActivityForResult.intent
        shadowOf(compose.activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        // Reading and storing the picked image gets a longer, 10-second wait before the avatar is
        // set.
        compose.waitUntil(10_000) { vm.prefs.value.avatar.isNotBlank() }
        tag("profile_avatar")
        tag("profile_name").performTextReplacement("Mita")
        click("save_profile")
        tag("profile_saved")
        click("remove_photo"); tag("default_avatar")
        compose.waitUntil(5_000) { vm.prefs.value.avatar.isBlank() }
        // An empty name clears the saved one.
        click("clear_name")
        compose.waitUntil(5_000) { vm.prefs.value.displayName.isEmpty() }
        // The account screen is expected to report that no one-time-code setup exists and to keep
        // sign-in disabled.
        clickText(string(R.string.account_title)); tag("otp_unconfigured")
        tag("sign_in_disabled").assertIsNotEnabled()
    }

    @Test
    fun localConsentDraftIsSavedAndWithdrawn() {
        tab("me"); clickText("Profile security status"); clickText("Consent drafts and local withdrawal")
        compose.onNode(hasSetTextAction()).performTextReplacement("CHW-204")
        clickText("Save local draft only")
        // Saving a draft must show that access was not granted.
        text("Draft saved; access has NOT been granted")
        text("CHW-204")
        clickText("Withdraw all local consent entries"); clickText("Withdraw")
        text("Local withdrawal recorded")
    }

    @Test
    fun resetClearsEverythingAndReturnsToToday() {
        // State is seeded straight through the view model so reset has something to clear in every
        // store: one reminder, one saved lesson, a name, a stage and notifications on.
        vm.toggle("notifications", true)
        vm.stage(Stage.YOUNG_ADULT.name)
        vm.displayName("Rina")
        vm.saved("handwashing-basics")
        vm.putReminder(null, 1, java.time.LocalDateTime.now().plusDays(1))
        val alarms = shadowOf(compose.activity.getSystemService(AlarmManager::class.java))
        // One reminder, one armed alarm and one learning entry must all exist before reset, or the
        // empty checks after it would prove nothing.
        compose.waitUntil(5_000) { vm.reminders.value.size == 1 && alarms.scheduledAlarms.size == 1 && vm.learning.value.size == 1 }
        tab("me"); clickText(string(R.string.stage)); clickText(string(R.string.stage_pregnancy))
        compose.waitUntil(5_000) { vm.prefs.value.stage == Stage.PREGNANCY.name }
        tab("me"); clickText(string(R.string.reset_data)); click("confirm_reset")
        tag("screen_today")
        // Reset must empty reminders, learning and the alarm list.
        compose.waitUntil(5_000) { vm.reminders.value.isEmpty() && vm.learning.value.isEmpty() && alarms.scheduledAlarms.isEmpty() }
        compose.waitUntil(5_000) { vm.prefs.value.stage.isEmpty() && vm.prefs.value.displayName.isEmpty() && !vm.prefs.value.notifications }
        // Reset also returns the language to its default, Bengali.
        compose.waitUntil(5_000) { vm.prefs.value.bengali }
        // The progress line reads zero for both counts in the default language.
        text(bengali(R.string.your_progress, 0, 0))
        // The DAO count is a suspend call, so it is run with runBlocking; no secret records may
        // remain.
        assertTrue(runBlocking { vm.graph.database.secretRecordsDao().countAll() } == 0)
        tab("me"); click("privacy"); text(bengali(R.string.privacy_body))
    }
}
