/*
 * Renders the home screen as a scrolling column of task cards for profile, plan, care, services
 * and learning, ending with an offline notice. Three state flows read from vm are collected as
 * lifecycle-aware state and drive what the cards show. Each card's buttons call the navigation
 * lambdas passed in, either with route strings such as "profile" or "reminder/new" or directly
 * through learn, services and reminders. The only local state is whether the quick profile choices
 * are expanded.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Alarm
import androidx.compose.material.icons.rounded.WaterDrop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.LocalDateTime
import org.example.bww.dev.R
import org.example.bww.dev.core.design.BrandTone
import org.example.bww.dev.core.model.ReminderTimes

/**
 * openLesson is accepted but never called here; every route change goes through navigate or the
 * three direct lambdas.
 */
@Composable fun TodayScreen(vm: WellbeingViewModel, openLesson:(String)->Unit, learn:()->Unit, services:()->Unit, reminders:()->Unit, navigate:(String)->Unit) {
    // rememberSaveable keeps quickOpen across recreation such as rotation, so an expanded quick
    // profile panel stays open.
    val prefs by vm.prefs.collectAsStateWithLifecycle(); val learning by vm.learning.collectAsStateWithLifecycle(); val reminderRows by vm.reminders.collectAsStateWithLifecycle(); var quickOpen by rememberSaveable { mutableStateOf(false) }
    // Earliest pending reminder; rows whose local time cannot be parsed are skipped.
    val nextReminder = reminderRows.filter { it.enabled && !it.completed && !it.notified }.mapNotNull { row -> runCatching { row to LocalDateTime.parse(row.targetLocal).atZone(ReminderTimes.zone(row.zoneId)).toInstant() }.getOrNull() }.minByOrNull { it.second }?.first
    // The test tag and the per-card tags below let UI tests find the screen and its buttons; each
    // item key is a stable string, so items keep their identity when state changes.
    LazyColumn(Modifier.testTag("screen_today"), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item("welcome"){ }
        // The action label depends on saved profile steps: an empty savedSteps list shows
        // ms_fill_profile, and any saved step shows full_profile.
        item("profile") { BrandTaskCard(stringResource(R.string.a07_profile), stringResource(R.string.ms_profile_short), R.drawable.ms_scene_health_worker, BrandTone.PINK, stringResource(if(prefs.health.savedSteps.isEmpty()) R.string.ms_fill_profile else R.string.full_profile), "home_profile", { navigate("profile") }) {
            // Tapping flips quickOpen, and the label follows it: ms_less while open,
            // ms_quick_choices while closed.
            TextButton(onClick={quickOpen=!quickOpen}, Modifier.heightIn(min=48.dp).testTag("home_quick_details")){Text(stringResource(if(quickOpen) R.string.ms_less else R.string.ms_quick_choices))}
            // QuickProfile is composed only while quickOpen is true, and its trailing lambda
            // routes to "area".
            if(quickOpen) QuickProfile(vm){navigate("area")}
        } }
        item("plan") { BrandTaskCard(stringResource(R.string.a07_for_me), stringResource(R.string.ms_for_me_short), R.drawable.ms_scene_mindfulness, BrandTone.LIME, stringResource(R.string.ms_open_plan), "home_alerts", reminders) {
            // targetLocal is parsed again to format it; this cannot throw, because nextReminder
            // only holds rows whose parse already succeeded. With no pending row, the
            // no-next-reminder text shows instead.
            Text(stringResource(R.string.a07_next_reminder), style=MaterialTheme.typography.labelLarge); Text(nextReminder?.let{formatLocal(LocalDateTime.parse(it.targetLocal), prefs.bengali)}?:stringResource(R.string.a07_no_next_reminder), style=MaterialTheme.typography.bodyMedium)
            OutlinedButton({navigate("reminder/new")}, Modifier.fillMaxWidth().heightIn(min=48.dp).testTag("home_add_reminder")){ Icon(Icons.Rounded.Alarm,null); Text(stringResource(R.string.add_reminder)) }
        } }
        item("care") { BrandTaskCard(stringResource(R.string.a07_care), stringResource(R.string.ms_care_short), R.drawable.ms_scene_period_wellness, BrandTone.LAVENDER, stringResource(R.string.a07_calendar), "home_period", { navigate("period") }) {
            OutlinedButton({navigate("hygiene")}, Modifier.fillMaxWidth().heightIn(min=48.dp)){ Icon(Icons.Rounded.WaterDrop,null); Text(stringResource(R.string.a07_hygiene)) }
            TextButton({navigate("life-stages")}, Modifier.fillMaxWidth().heightIn(min=48.dp).testTag("home_life_stages")){Text(stringResource(R.string.ms_life_stages))}
            TextButton({navigate("maternity")}, Modifier.fillMaxWidth().heightIn(min=48.dp).testTag("home_maternity")){Text(stringResource(R.string.a07_maternity))}
        } }
        item("services") { BrandTaskCard(stringResource(R.string.a07_services), stringResource(R.string.ms_services_short), R.drawable.ms_scene_doctor_consult, BrandTone.SAGE, stringResource(R.string.help_action), "home_services", services) }
        item("learning") { BrandTaskCard(stringResource(R.string.a07_learning), stringResource(R.string.ms_learn_short), R.drawable.ms_scene_adolescence, BrandTone.PINK, stringResource(R.string.learn_action), "home_learn", learn) {
            // Both counts run over the same list, so a lesson that is both completed and saved
            // adds one to each number.
            Text(stringResource(R.string.your_progress, learning.count{it.completed}, learning.count{it.saved}), style=MaterialTheme.typography.bodyMedium)
            TextButton({navigate("saved")}, Modifier.fillMaxWidth().heightIn(min=48.dp)){ Text(stringResource(R.string.saved_only)) }
        } }
        // This item has no condition, so the offline notice is always the last entry, whatever the
        // collected state holds.
        item("offline") { EmptyState(stringResource(R.string.offline_ready), stringResource(R.string.no_auto_upload)){} }
    }
}
