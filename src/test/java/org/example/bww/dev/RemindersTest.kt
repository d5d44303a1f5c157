/*
 * Drives reminders end to end under Robolectric. The editor is filled through real date and time
 * picker dialogs, and saving is expected to arm one alarm in the shadow AlarmManager. Firing that
 * alarm hands off to background work, whose notification and event are polled for with until().
 * The class shifts the default time zone so that now falls at local midday, and restores it after
 * each test, because delivery depends on local quiet hours. millis() converts in whatever zone is
 * current, so it must be called after any zone change it is meant to follow.
 */
package org.example.bww.dev

import android.app.AlarmManager
import android.app.DatePickerDialog
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.performTextReplacement
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.TimeZone
import org.example.bww.dev.core.reminders.RescheduleReceiver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Alerts: the reminder editor, the alarm, the worker's notification, row actions and re-arming. */
class RemindersTest : AppTest() {
    // The phone's zone is set so that it is midday there: deliveries keep out of 22:00 to 06:00.
    private val zone = TimeZone.getDefault()
    /**
     * zone is declared above, so it holds the original default before this replaces it. Example:
     * at 03 UTC the offset is +9, making local time 12; at 23 UTC it is −11, again 12. The offset
     * stays between −11 and +12.
     */
    init { TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - java.time.OffsetDateTime.now(ZoneOffset.UTC).hour))) }
    /**
     * Restored after every test so the shifted zone does not leak into other test classes in the
     * same run.
     */
    @After fun restoreZone() = TimeZone.setDefault(zone)

    private val alarms get() = shadowOf(compose.activity.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(compose.activity.getSystemService(NotificationManager::class.java))
    /**
     * Throws unless exactly one reminder exists, which each caller expects at that point.
     */
    private fun reminder() = vm.reminders.value.single()
    /**
     * ZoneId.systemDefault() follows TimeZone's default, so the result changes when a test moves
     * the zone.
     */
    private fun millis(local: LocalDateTime) = local.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    /**
     * Runs pending main-looper tasks and then waits for Compose to settle.
     */
    private fun idle() { shadowOf(Looper.getMainLooper()).idle(); compose.waitForIdle() }
    /** Waits for the delivery work, which runs off the main thread and posts back to it. */
    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // The deadline is checked before each 100 ms sleep, so it throws "condition not met" about
        // 10 s after starting; each round drains the main looper so that work posted back can run.
        while (!condition()) { check(System.currentTimeMillis() < end) { "condition not met" }; Thread.sleep(100); idle() }
    }

    private fun addReminder(title: String, at: LocalDateTime, daily: Boolean) {
        tab("alerts"); click("add_reminder"); tag("screen_reminder")
        compose.onNode(androidx.compose.ui.test.hasSetTextAction()).performTextReplacement(title)
        // The date dialog counts months from 0, hence monthValue − 1 below.
        clickText(string(R.string.reminder_date), substring = true)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run { updateDate(at.year, at.monthValue - 1, at.dayOfMonth); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        idle()
        // The time row is found by its default 9:00 text.
        clickText("9:00", substring = true)
        (ShadowDialog.getLatestDialog() as TimePickerDialog).run { updateTime(at.hour, at.minute); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        idle()
        // Repeat starts at once; daily is chosen from that menu.
        if (daily) { clickText(string(R.string.a07_repeat_once)); clickText(string(R.string.a07_repeat_daily)) }
        click("save_reminder")
        tag("screen_alerts")
    }

    @Test
    fun dailyReminderIsArmedFiredNotifiedAndArmedAgain() {
        vm.toggle("notifications", true)
        // Due at the next whole minute, with time left to save it before then.
        if (LocalDateTime.now().second > 40) Thread.sleep((61L - LocalDateTime.now().second) * 1000)
        // Example: at 10:15:20 this gives 10:16:00. Past second 40 the line above sleeps into the
        // next minute first, so saving finishes before the alarm time.
        val at = LocalDateTime.now().plusMinutes(1).withSecond(0).withNano(0)
        addReminder("Drink water", at, daily = true)
        compose.waitUntil(5_000) { vm.reminders.value.size == 1 && alarms.scheduledAlarms.size == 1 }
        val alarm = alarms.scheduledAlarms.single()
        // The armed alarm must fire at exactly the chosen local minute and be allowed while idle.
        assertEquals(millis(at), alarm.triggerAtTime)
        assertTrue(alarm.allowWhileIdle)

        alarms.fireAlarm(alarm)
        // The notification is looked up by tag and id: the reminder's id is the tag and 0 is the
        // id.
        until { notifications.getNotification(reminder().id, 0) != null && vm.reminderEvents.value.isNotEmpty() }
        val posted = notifications.getNotification(reminder().id, 0)
        assertEquals("ordinary-reminders", posted.channelId)
        assertEquals(string(R.string.notification_title), posted.extras.getString("android.title"))
        assertEquals("POSTED", vm.reminderEvents.value.single().state)
        // The next day's occurrence is armed under a new revision.
        until { reminder().targetLocal == at.plusDays(1).toString() && alarms.scheduledAlarms.singleOrNull()?.triggerAtTime == millis(at.plusDays(1)) }
        text(string(R.string.a07_event_posted), substring = true)
    }

    /**
     * Walks one future one-time reminder through every row action, checking the alarm and events
     * after each.
     */
    @Test
    fun rowActionsWriteTheirEventsAndRearmOrCancel() {
        vm.toggle("notifications", true)
        val at = LocalDate.now().plusDays(2).atTime(10, 30)
        addReminder("Clinic visit", at, daily = false)
        compose.waitUntil(5_000) { vm.reminders.value.size == 1 && alarms.scheduledAlarms.size == 1 }
        val id = reminder().id

        // The enable control toggles: the first tap disables the reminder and cancels its alarm,
        // and the second enables it and re-arms it.
        clickText(string(R.string.enable)); compose.waitUntil(5_000) { !reminder().enabled && alarms.scheduledAlarms.isEmpty() }
        clickText(string(R.string.enable)); compose.waitUntil(5_000) { reminder().enabled && alarms.scheduledAlarms.size == 1 }
        clickText(string(R.string.a07_snooze))
        // Snooze moves the target to within ten minutes of now; the check allows up to eleven for
        // slack.
        compose.waitUntil(5_000) { LocalDateTime.parse(reminder().targetLocal) < LocalDateTime.now().plusMinutes(11) }
        clickText(string(R.string.skip))
        // Skipping a one-time reminder marks it notified and leaves no alarm.
        compose.waitUntil(5_000) { reminder().notified && alarms.scheduledAlarms.isEmpty() }
        click("done_$id")
        compose.waitUntil(5_000) { reminder().completed }
        // A second tap on done reopens the reminder, clears both flags and re-arms it, which makes
        // three events.
        click("done_$id")
        compose.waitUntil(5_000) { !reminder().completed && !reminder().notified && alarms.scheduledAlarms.size == 1 && vm.reminderEvents.value.size == 3 }
        // Events are sorted by time before comparing, so their stored order does not matter.
        assertEquals(listOf("SKIPPED", "ACKNOWLEDGED", "REOPENED"), vm.reminderEvents.value.sortedBy { it.atEpoch }.map { it.state })

        click("edit_$id"); tag("screen_reminder")
        compose.onNode(androidx.compose.ui.test.hasSetTextAction()).performTextReplacement("x".repeat(150))
        // Typing 150 characters leaves the title at 100.
        compose.onNode(androidx.compose.ui.test.hasSetTextAction()).assertTextEquals(string(R.string.a07_reminder_title), "x".repeat(100))
        // Choosing a past date in the editor is refused with the validation message, and the
        // screen is left without saving.
        clickText(string(R.string.reminder_date), substring = true)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run { updateDate(2020, 0, 1); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        idle()
        text("Choose a valid future day and time.")
        compose.activity.onBackPressedDispatcher.onBackPressed()

        click("delete_$id"); click("confirm_delete_reminder")
        // Deleting removes the reminder's events and alarm too.
        compose.waitUntil(5_000) { vm.reminders.value.isEmpty() && vm.reminderEvents.value.isEmpty() && alarms.scheduledAlarms.isEmpty() }
    }

    @Test
    fun skipMovesADailyReminderStillAheadTodayToTomorrow() {
        vm.toggle("notifications", true)
        // Two hours ahead keeps today's time still in the future when skip is pressed.
        val at = LocalDateTime.now().plusHours(2).withSecond(0).withNano(0)
        addReminder("Stretching break", at, daily = true)
        compose.waitUntil(5_000) { alarms.scheduledAlarms.singleOrNull()?.triggerAtTime == millis(at) }
        text(string(R.string.a07_restore_plans))
        clickText(string(R.string.skip))
        // Skip moves the daily reminder to the same time tomorrow and re-arms it there.
        compose.waitUntil(5_000) { reminder().targetLocal == at.plusDays(1).toString() && alarms.scheduledAlarms.singleOrNull()?.triggerAtTime == millis(at.plusDays(1)) }
    }

    @Test
    fun alarmsAreRearmedAfterBootAndOnResume() {
        vm.toggle("notifications", true)
        addReminder("Take a walk", LocalDate.now().plusDays(1).atTime(8, 0), daily = true)
        compose.waitUntil(5_000) { alarms.scheduledAlarms.size == 1 }
        // The alarm list is emptied before each re-arming path, so a single alarm afterwards must
        // come from that path.
        AlarmManagerReset.clear(compose.activity)
        // The boot broadcast is sent straight to RescheduleReceiver.
        compose.activity.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(compose.activity, RescheduleReceiver::class.java)); idle()
        compose.waitUntil(5_000) { alarms.scheduledAlarms.size == 1 }
        AlarmManagerReset.clear(compose.activity)
        // Stepping back to STARTED and then RESUMED runs the resume path, which must arm the alarm
        // again.
        compose.activityRule.scenario.moveToState(androidx.lifecycle.Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(androidx.lifecycle.Lifecycle.State.RESUMED)
        compose.waitUntil(5_000) { alarms.scheduledAlarms.size == 1 }
    }

    @Test
    fun deliveryPanelOpensSettingsAndSendsATestNotification() {
        vm.toggle("notifications", true)
        tab("alerts")
        clickText(string(R.string.a07_notification_settings))
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(compose.activity).nextStartedActivity.action)
        // A test notification has quiet hours off: it arrives after a delivery that day, and at night.
        fun sendTest(count: Int) {
            // Each tap adds one reminder and one alarm. Firing that alarm must raise the
            // notification count to match.
            clickText(string(R.string.a07_test_notification))
            compose.waitUntil(5_000) { vm.reminders.value.size == count && alarms.scheduledAlarms.size == 1 }
            alarms.fireAlarm(alarms.scheduledAlarms.single())
            until { notifications.allNotifications.size == count }
        }
        sendTest(1)
        sendTest(2)
        // Picks an offset that makes local time 22:00. Example: at 15 UTC, (22 − 15 + 24) % 24 =
        // 7, giving +7; at 01 UTC the result is 21, above 12, so −3 is used. The offsets stay
        // between −11 and +12.
        val hour = (22 - java.time.OffsetDateTime.now(ZoneOffset.UTC).hour + 24) % 24
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(if (hour > 12) hour - 24 else hour)))
        sendTest(3)
        // One with quiet hours on, due now at night, is held until 06:00.
        val at = LocalDateTime.now().plusMinutes(5).withSecond(0).withNano(0)
        addReminder("Evening tea", at, daily = false)
        // The expected delivery is 06:00 on the following day.
        val six = millis(at.toLocalDate().plusDays(1).atTime(6, 0))
        compose.waitUntil(5_000) { alarms.scheduledAlarms.singleOrNull()?.triggerAtTime == six }
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        val work = androidx.work.WorkManager.getInstance(compose.activity)
        // After firing, the unique work for this reminder must be enqueued within a minute of
        // 06:00 rather than delivered now.
        until { work.getWorkInfosForUniqueWork("reminder-${vm.reminders.value.single { it.title == "Evening tea" }.id}").get().any { it.state == androidx.work.WorkInfo.State.ENQUEUED && Math.abs(it.nextScheduleTimeMillis - six) < 60_000 } }
        // Only the three test notifications have been posted; the held reminder has not.
        assertEquals(3, notifications.allNotifications.size)
    }
}

/** Empties the host's alarm list, as a reboot does. */
private object AlarmManagerReset {
    /**
     * Cancelling each recorded alarm's PendingIntent lets the boot and resume tests start from an
     * empty list.
     */
    fun clear(context: android.content.Context) {
        val manager = context.getSystemService(AlarmManager::class.java)
        // The list is copied first because cancelling removes entries from the list being walked.
        shadowOf(manager).scheduledAlarms.toList().forEach { manager.cancel(it.operation) }
    }
}
