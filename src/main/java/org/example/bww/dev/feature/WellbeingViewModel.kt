/*
 * The app's one view model. It exposes the stored state as StateFlows (preferences, learning and
 * checklist progress, reminders and their events) and turns user actions into work on AppGraph's
 * repositories and scheduler. Fire-and-forget actions run through act, so a failure only raises
 * actionError; reset bumps resetEpoch so the shell can return to Today.
 */
package org.example.bww.dev.feature

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.time.Instant
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import org.example.bww.dev.AppGraph
import org.example.bww.dev.core.data.ChecklistRecord
import org.example.bww.dev.core.data.DirectoryArea
import org.example.bww.dev.core.data.DirectoryFilter
import org.example.bww.dev.core.data.DirectoryPoint
import org.example.bww.dev.core.data.LearningRecord
import org.example.bww.dev.core.data.ReminderEvent
import org.example.bww.dev.core.data.ReminderRecord
import org.example.bww.dev.core.data.UserPreferences
import org.example.bww.dev.core.model.AgeBand
import org.example.bww.dev.core.model.HealthProfile
import org.example.bww.dev.core.model.ReminderRepeat
import org.example.bww.dev.core.model.ReminderTimes

/** Read-out state of the draft reader. */
enum class PlaybackState { Idle, Playing }

class WellbeingViewModel(val graph: AppGraph) : ViewModel() {
    class Factory(private val graph: AppGraph) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = WellbeingViewModel(graph) as T
    }

    private fun <T> kotlinx.coroutines.flow.Flow<T>.state(initial: T): StateFlow<T> =
        stateIn(viewModelScope, SharingStarted.Eagerly, initial)

    /** Starts unloaded, so the shell shows its holding frame until the first read arrives. */
    val prefs: StateFlow<UserPreferences> = graph.preferences.flow.state(UserPreferences())
    val learning: StateFlow<List<LearningRecord>> = graph.database.dao().observeLearning().state(emptyList())
    val checklist: StateFlow<List<ChecklistRecord>> = graph.database.dao().observeChecklist().state(emptyList())
    val reminders: StateFlow<List<ReminderRecord>> = graph.database.ownerRecordsDao().reminders("legacy-self").state(emptyList())
    val reminderEvents: StateFlow<List<ReminderEvent>> = graph.database.ownerRecordsDao().events("legacy-self").state(emptyList())

    private val _resetEpoch = MutableStateFlow(0)
    val resetEpoch: StateFlow<Int> = _resetEpoch.asStateFlow()
    internal val _actionError = MutableStateFlow(false)
    val actionError: StateFlow<Boolean> = _actionError.asStateFlow()
    private val _profileBusy = MutableStateFlow(false)
    val profileBusy: StateFlow<Boolean> = _profileBusy.asStateFlow()

    // --- settings ---

    /** "bengali" is the language, which Preferences keeps apart from its toggles. */
    fun toggle(key: String, value: Boolean) = act {
        if (key == "bengali") graph.preferences.setLanguage(value) else graph.preferences.setToggle(key, value)
        // Reminders are armed only while notifications are on.
        if (key == "notifications") if (value) graph.scheduler.rescheduleAll() else graph.scheduler.cancelAll()
    }

    fun language(bengali: Boolean) = act { graph.preferences.setLanguage(bengali) }
    fun theme(mode: String) = act { graph.preferences.setTheme(mode) }
    fun stage(value: String) = act { graph.preferences.setStage(value) }
    fun area(id: String) = act { graph.preferences.setArea(id) }
    fun displayName(value: String) = act { if (value.isBlank()) graph.preferences.setDisplayName("") else graph.preferences.setDisplayName(value) }
    fun health(change: (HealthProfile) -> HealthProfile) = act { graph.preferences.updateHealth(change) }
    fun clearHealthProfile() = act { graph.preferences.resetHealthProfile() }
    fun dismissPlan(id: String) = act { graph.preferences.dismissPlan(id) }
    fun restorePlans() = act { graph.preferences.restorePlans() }

    /** Saves the first wizard step: the name, the age band, and step 0 as saved. */
    fun saveProfileBasics(name: String, ageBand: AgeBand, done: () -> Unit) = act {
        graph.preferences.setDisplayName(name)
        graph.preferences.updateHealth { it.copy(ageBand = ageBand, savedSteps = it.savedSteps + 0) }
        done()
    }

    /** A picked image replaces the photo; null removes it. */
    fun avatar(uri: Uri?) = act {
        _profileBusy.value = true
        try {
            if (uri == null) graph.profilePhotos.remove() else graph.profilePhotos.replace(uri)
        } finally {
            _profileBusy.value = false
        }
    }

    // --- learning ---

    fun saved(id: String) = act { saveLearningToggle(id) }
    fun checked(key: String, value: Boolean) = act { graph.database.dao().putChecklist(ChecklistRecord(key, value)) }
    /** A draft lesson's exercise answer is kept like a checklist tick, under its reference. */
    fun answerLessonExercise(ref: String, response: Boolean) = checked(ref, response)

    // --- directory ---

    /** The second directory screen's query, run through DirectoryRepository.search. */
    internal suspend fun search(q: SearchQuery): DirectoryResult {
        val page = graph.directory.search(
            DirectoryFilter(q.text, q.division, q.district, q.upazila, q.scope.ifBlank { "direct" }, type = q.category, origin = q.origin?.let { DirectoryPoint(it.latitude, it.longitude) }, radiusKm = q.radiusKm.toDouble(), page = q.page),
        )
        return DirectoryResult(page.total, page.items)
    }

    internal suspend fun directoryDistricts(): List<DirectoryArea> = graph.directory.areas()

    // --- reminders ---

    fun putReminder(
        id: String?,
        kind: Int,
        at: LocalDateTime,
        title: String = "",
        repeat: ReminderRepeat = ReminderRepeat.ONCE,
        weekdays: Set<Int> = emptySet(),
        zone: String = "DEVICE",
        quietHours: Boolean = true,
        done: () -> Unit = {},
    ) = act { PutReminderAction(title, at, repeat, weekdays, zone, this, done, id, kind, quietHours)() }

    fun reminderEnabled(record: ReminderRecord, enabled: Boolean) = act {
        val updated = changeReminder(record.id) { it.copy(enabled = enabled) }
        if (updated != null && !enabled) graph.scheduler.cancel(updated.id)
    }

    /** Moves the occurrence ten minutes past now and arms it again. */
    fun snoozeReminder(record: ReminderRecord) = act {
        val later = LocalDateTime.now(ReminderTimes.zone(record.zoneId)).plusMinutes(10).withSecond(0).withNano(0)
        changeReminder(record.id) { it.copy(targetLocal = later.toString(), notified = false, completed = false) }
    }

    fun skipReminder(record: ReminderRecord) = act { skipReminderUpdate(record) }
    fun reminderDone(record: ReminderRecord) = act { ReminderDoneUpdatedAction(this, record)() }

    /** The occurrence after the later of now and the reminder's current one, or null for a one-off. */
    internal fun following(record: ReminderRecord): LocalDateTime? {
        val repeat = ReminderRepeat.valueOf(record.recurrence)
        if (repeat == ReminderRepeat.ONCE) return null
        val clock = LocalTime.parse(record.clockTime.ifBlank { LocalDateTime.parse(record.targetLocal).toLocalTime().toString() })
        val weekdays = record.weekdays.split(',').filter(String::isNotBlank).map(String::toInt).toSet()
        val zone = ReminderTimes.zone(record.zoneId)
        val after = maxOf(Instant.now(), LocalDateTime.parse(record.targetLocal).atZone(zone).toInstant())
        return ReminderTimes.next(repeat, clock, weekdays, zone, after)
    }

    /**
     * Rereads the reminder, applies change, stores it under a new revision and schedules it;
     * null when the reminder no longer exists.
     */
    internal suspend fun changeReminder(id: String, change: (ReminderRecord) -> ReminderRecord): ReminderRecord? {
        val current = graph.database.ownerRecordsDao().reminder("legacy-self", id) ?: return null
        val updated = change(current).copy(id = current.id, personId = current.personId, revision = UUID.randomUUID().toString())
        graph.ownerRecords.saveReminder("legacy-self", updated)
        graph.scheduler.schedule(updated)
        return updated
    }

    /** Re-arms every stored reminder from the database, as the app comes back. */
    fun reconcileReminders() = act { graph.scheduler.rescheduleAll() }

    // --- lifecycle ---

    /** Re-reads the profile, so changes made while away show at once. */
    fun onForegrounded() = act { graph.preferences.refreshLegacyMirror() }
    fun onBackgrounded() = stopPlayback()

    fun clearActionError() { _actionError.value = false }
    fun dismissError() = clearActionError()

    // --- draft read-out ---

    /** Whether a draft lesson is being read out; Compose reads it as state. */
    class DraftPlayback { var playback by mutableStateOf(PlaybackState.Idle) }
    val draft = DraftPlayback()
    private var speech: TextToSpeech? = null

    /** Reads the draft's blocks aloud in its language through the phone's text-to-speech. */
    fun startReadOut(lesson: DraftLesson, bn: Boolean) {
        stopPlayback()
        val text = lesson.reading(bn).map { block -> block.text.ifBlank { block.inlines.joinToString("") { it.text.orEmpty() } } }
            .filter(String::isNotBlank).joinToString("\n")
        val main = Handler(Looper.getMainLooper())
        draft.playback = PlaybackState.Playing
        var engine: TextToSpeech? = null
        val done = { main.post { if (speech === engine) stopPlayback() }; Unit }
        engine = TextToSpeech(graph.context) { status ->
            main.post {
                val tts = engine?.takeIf { speech === it } ?: return@post
                if (status != TextToSpeech.SUCCESS) return@post stopPlayback()
                tts.language = Locale.forLanguageTag(if (bn) "bn" else "en")
                tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(utteranceId: String?) = Unit
                    override fun onDone(utteranceId: String?) = done()
                    @Deprecated("Deprecated in Java")
                    override fun onError(utteranceId: String?) = done()
                })
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "draft-${lesson.topicId}")
            }
        }
        speech = engine
    }

    fun stopPlayback() {
        speech?.stop()
        speech?.shutdown()
        speech = null
        draft.playback = PlaybackState.Idle
    }

    override fun onCleared() = stopPlayback()

    // --- reset ---

    /**
     * Clears the database tables and the secret vault, the photo, the encrypted profile and the
     * settings, cancels alarms and notifications, and then tells the shell to return to Today.
     */
    fun reset() = act {
        graph.scheduler.cancelAll()
        graph.database.ownerRecordsDao().allReminders("legacy-self").forEach { graph.scheduler.cancel(it.id) }
        resetDatabase()
        graph.profilePhotos.remove()
        graph.preferences.reset()
        _resetEpoch.value++
    }
}
