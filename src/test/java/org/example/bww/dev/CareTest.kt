/*
 * Drives the care screens through the shared AppTest harness and checks each result twice: on
 * screen, and in the database the view model's graph owns, reading the "legacy-self" owner records
 * and the secret records of type PERIOD. pickDate fills a labelled date field through the platform
 * date dialog. logPeriod chains pickDate calls into one full entry: open the editor, pick a start,
 * toggle period_ongoing, pick an end, set pain and save. Writes go through the view model's act,
 * so they land later, and each test waits on stored counts or preferences before it goes on.
 */
package org.example.bww.dev

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.performTextReplacement
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.example.bww.dev.core.model.AgeBand
import org.example.bww.dev.core.model.HealthAnswer
import org.example.bww.dev.core.model.KnownCondition
import org.example.bww.dev.core.model.LifeStage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Period tracking, hygiene, fit guides, maternity, life stages, care visit and worker guide. */
class CareTest : AppTest() {
    private val today = LocalDate.now()
    /**
     * Blocks on the DAO at each call, so a waitUntil loop re-queries the table until the write
     * lands.
     */
    private fun periods() = runBlocking { vm.graph.database.ownerRecordsDao().allPeriods("legacy-self") }
    private fun vaultPeriods() = runBlocking { vm.graph.database.secretRecordsDao().allIdsForSelfType("PERIOD").size }

    /**
     * Only the latest dialog is driven, so a label click that opens none makes the cast fail.
     */
    private fun pickDate(label: Int, date: LocalDate) {
        clickText(string(label), substring = true)
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePickerDialog counts months from zero: a March date is set as month 2.
        dialog.updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idles the main looper so the dialog's posted callback reaches Compose before the next
        // step.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The pain default of 3 is accepted, while the later check shows 11 is refused.
     */
    private fun logPeriod(start: LocalDate, end: LocalDate, pain: String = "3") {
        click("log_period"); tag("screen_period_edit")
        pickDate(R.string.a07_period_start, start)
        click("period_ongoing")
        pickDate(R.string.a07_period_end, end)
        tag("period_pain").performTextReplacement(pain)
        click("save_period")
    }

    @Test
    fun periodsAreLoggedEstimatedEditedDeletedAndErased() {
        // The health profile that allows estimates, as the profile wizard saves it.
        vm.health { it.copy(ageBand = AgeBand.AGE_25_34, lifeStage = LifeStage.GENERAL, breastfeeding = HealthAnswer.NO, conditions = mapOf(KnownCondition.PCOS to HealthAnswer.NO, KnownCondition.THYROID to HealthAnswer.NO)) }
        click("home_period"); tag("screen_period")
        text(string(R.string.a07_no_periods))
        click("period_tracking"); click("period_estimates")
        // The toggles persist through act, so the test waits for both flags in prefs.
        compose.waitUntil(5_000) { vm.prefs.value.health.cycleEnabled && vm.prefs.value.health.estimatesEnabled }
        // Starts 90 and 62 days ago, each with an end 4 days after it: two records still give no
        // estimate.
        listOf(90L, 62L).forEach { logPeriod(today.minusDays(it), today.minusDays(it - 4)); tag("screen_period") }
        compose.waitUntil(5_000) { periods().size == 2 }
        text(string(R.string.a07_no_estimate))
        // Adding starts 34 and 6 days ago makes four starts, each 28 days after the one before.
        listOf(34L, 6L).forEach { logPeriod(today.minusDays(it), today.minusDays(it - 4)); tag("screen_period") }
        compose.waitUntil(5_000) { periods().size == 4 }
        // Starts 28 days apart: the next is estimated 26 to 30 days after the last start.
        text(string(R.string.a07_estimated), substring = true)
        // Each of the four saved periods also has an entry among the PERIOD ids.
        assertEquals(4, vaultPeriods())

        // A mistake the checks refuse: an end before the start, then pain above 10.
        logPeriod(today.minusDays(20), today.minusDays(23))
        // The start is 20 days ago and the end 23 days ago, so the save shows the generic error.
        text(string(R.string.error_generic))
        tag("period_pain").performTextReplacement("11")
        // With the end now 18 days ago the dates pass, but pain 11 still fails the save.
        pickDate(R.string.a07_period_end, today.minusDays(18))
        click("save_period")
        text(string(R.string.error_generic))
        // Neither refused save stored a record.
        assertEquals(4, periods().size)
        tag("period_pain").performTextReplacement("2"); click("save_period"); tag("screen_period")
        compose.waitUntil(5_000) { periods().size == 5 }

        // Taken before the edit, so its id still names the row that the delete tag is built from.
        val last = periods().first { it.startDate == today.minusDays(6).toString() }
        clickText(string(R.string.a07_edit_period)) // the newest record's card comes first
        tag("screen_period_edit")
        tag("period_notes").performTextReplacement("cramps eased")
        click("save_period"); tag("screen_period")
        compose.waitUntil(5_000) { periods().any { it.notes == "cramps eased" } }
        // The edit wrote the note into an existing row rather than adding one.
        assertEquals(5, periods().size)

        click("delete_period_${last.id}"); click("confirm_delete_period")
        compose.waitUntil(5_000) { periods().size == 4 }
        // Erasing the cycles empties the whole owner period list, not just one record.
        click("erase_cycles"); click("confirm_erase_cycles")
        compose.waitUntil(5_000) { periods().isEmpty() }
        text(string(R.string.a07_no_periods))
    }

    @Test
    fun fitGuideMeasuresInCentimetresAndInches() {
        clickText(string(R.string.a07_hygiene)); clickText("Bra fitting guide")
        tag("fit_measure_first").performTextReplacement("72")
        tag("fit_measure_second").performTextReplacement("94.5")
        click("fit_calculate")
        text("Possible chart size: ", substring = true)
        // Keeps the exact text of the single result so the inch run can be compared word for word.
        val cm = compose.onAllNodes(androidx.compose.ui.test.hasText("Possible chart size: ", true)).fetchSemanticsNodes().single().config[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text
        clickText("in")
        // 72 cm divided by 2.54 is 28.35, which the field shows as 28.3 after the unit switch.
        tag("fit_measure_first").assertTextContains("28.3")
        click("fit_calculate")
        // The same measurements in inches give the same chart size as in centimetres.
        text(cm)
        click("fit_clear")
        // After clearing, one short entry alone gets the validation prompt.
        tag("fit_measure_first").performTextReplacement("7")
        text("Enter two valid measurements.")
    }

    @Test
    fun maternityDueDateShowsOnTheLifeStageGuide() {
        // Sets the life stage directly through the view model instead of through the profile
        // wizard.
        vm.health { it.copy(lifeStage = LifeStage.PREGNANT) }
        click("home_maternity")
        val due = today.plusMonths(3)
        pickDate(R.string.a07_due_date, due)
        // The due date is stored as an ISO string, so it is compared with LocalDate.toString.
        compose.waitUntil(5_000) { vm.prefs.value.health.clinicianDueDate == due.toString() }
        clickText("Open guides")
        tag("screen_life_stage_journey")
        text("Due date you entered from your clinician: $due")
        click("journey_topic_antenatal-visits"); tag("screen_topic")
        compose.activity.onBackPressedDispatcher.onBackPressed()
        click("journey_manual_reminder"); tag("screen_reminder")
    }

    @Test
    fun careVisitAndWorkerGuideLeadToServices() {
        tab("nearby"); tag("screen_nearby")
        clickText(string(R.string.step10_care_visit)); tag("screen_care_visit")
        // The visit checklist counter starts at zero.
        text("0 / ", substring = true)
        clickText("Find services"); tag("screen_nearby")
        clickText(string(R.string.step10_worker_guide)); tag("screen_worker_guide")
        // The last link leaves the worker guide, so its screen tag disappears.
        clickText("Profile security status"); waitGone("screen_worker_guide")
    }
}
