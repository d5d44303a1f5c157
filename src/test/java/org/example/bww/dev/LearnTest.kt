/*
 * Drives the learning screens and checks saved progress through the view model's learning and
 * checklist StateFlows, which start eagerly, so polling value inside waitUntil sees database
 * writes. Keys follow fixed shapes that the tests depend on: topics are stored as "topic:" plus
 * the topic id, lessons under their plain id, lesson ticks as the lesson id plus an index, draft
 * ticks as "docxfirst:" plus topic and block, and journey ticks as "journey-", the stage and an
 * index. Audio runs against ShadowMediaPlayer and the draft read-out against ShadowTextToSpeech,
 * whose init the test fires by hand.
 */
package org.example.bww.dev

import android.content.Intent
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performTextReplacement
import org.example.bww.dev.core.model.Stage
import org.example.bww.dev.feature.PlaybackState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

/** Today, Learn, Saved, topic pages, the draft reader, lessons, audio and the journey. */
class LearnTest : AppTest() {
    /**
     * Returns null until the record for that key is first written.
     */
    private fun learning(key: String) = vm.learning.value.firstOrNull { it.lessonId == key }
    private fun ticked(key: String) = vm.checklist.value.any { it.key == key && it.checked }

    @Test
    fun todayQuickStageAndLinksAndProgress() {
        // A fresh install shows both progress counts as zero; after one lesson they read 1 and 1.
        text(string(R.string.your_progress, 0, 0))
        click("home_quick_details")
        click("quick_stage")
        click("select_stage_${Stage.PREGNANCY.name}")
        compose.waitUntil(5_000) { vm.prefs.value.stage == Stage.PREGNANCY.name }
        click("quick_area"); tag("screen_area")
        tab("today"); click("home_learn"); tag("screen_learn")
    }

    @Test
    fun learnSearchesAndFiltersTopics() {
        tab("learn")
        tag("topic_search").performTextReplacement("hand")
        // The query "hand" hides menstrual health and keeps handwashing.
        waitGone("topic_menstrual-health"); tag("topic_handwashing")
        tag("topic_search").performTextReplacement("zzz")
        text(string(R.string.no_results))
        tag("topic_search").performTextReplacement("")
        click("topic_filters"); click("filter_NUTRITION"); click("apply_filters")
        waitGone("topic_handwashing"); tag("topic_pregnancy-food")
        click("topic_clear_filters"); tag("topic_handwashing")
        // The available filter drops first-period, the topic that shows the pending body, and
        // keeps topics with content.
        click("topic_filters"); click("filter_available"); click("apply_filters")
        waitGone("topic_first-period"); tag("topic_menstrual-disposal"); tag("topic_handwashing")
    }

    @Test
    fun topicSavedShowsInSavedAndPendingTopicLeadsBack() {
        tab("today"); clickText(string(R.string.saved_only)); tag("screen_saved")
        text(string(R.string.no_results))
        tab("learn"); click("topic_first-period"); tag("screen_topic")
        text(string(R.string.pending_topic_body))
        click("save_topic")
        // Saving a topic is stored under its "topic:" key.
        compose.waitUntil(5_000) { learning("topic:first-period")?.saved == true }
        click("back_all_topics"); tag("screen_learn")
        tab("today"); clickText(string(R.string.saved_only)); tag("topic_first-period")
        // The Saved list holds only saved items, so handwashing is absent.
        assertFalse(has("topic_handwashing"))
    }

    @Test
    fun lessonTicksCompletesSavesOpensSourcesAndRelated() {
        tab("learn"); click("topic_menstrual-health"); click("lesson_menstrual-health-basics"); tag("screen_lesson")
        click("lesson_check_0")
        // The lesson_check_0 tick is stored as the lesson id plus "-0".
        compose.waitUntil(5_000) { ticked("menstrual-health-basics-0") }
        click("complete_lesson")
        compose.waitUntil(5_000) { learning("menstrual-health-basics")?.completed == true }
        text(string(R.string.mark_incomplete))
        click("save_lesson")
        compose.waitUntil(5_000) { learning("menstrual-health-basics")?.saved == true }
        clickText(string(R.string.source))
        // Compares the next started activity's action and data in one equality, through the local
        // Uri helper.
        assertEquals(Uri("https://www.unicef.org/wash/menstrual-hygiene"), shadowOf(compose.activity).nextStartedActivity.let { it.action to it.dataString })
        click("lesson_body-changes-basics")
        text("How the body changes")
        tab("today"); text(string(R.string.your_progress, 1, 1))
    }

    /**
     * Builds a pair of ACTION_VIEW and the url, not an android.net.Uri, whose name it hides within
     * this class.
     */
    private fun Uri(url: String) = Intent.ACTION_VIEW to url

    @Test
    fun reviewedAudioPlaysPausesAndRestartsOnlyWhereReviewed() {
        // Gives every media source a length of 3000 ms so the player can play, pause and replay.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(3_000, 0) }
        tab("learn"); click("topic_handwashing"); click("lesson_handwashing-basics")
        // The handwashing lesson has no reviewed audio, so only the unavailable text shows.
        text(string(R.string.audio_unavailable))
        compose.activity.onBackPressedDispatcher.onBackPressed()
        tab("learn"); click("topic_menstrual-health"); click("lesson_menstrual-health-basics")
        clickText(string(R.string.play)); text(string(R.string.pause))
        clickText(string(R.string.pause)); text(string(R.string.play))
        clickText(string(R.string.replay)); text(string(R.string.pause))
        assertFalse(has("audio_error") || compose.onAllNodes(androidx.compose.ui.test.hasText(string(R.string.audio_error))).fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun draftReaderControlsProgressAndReadOut() {
        tab("learn"); click("topic_menstrual-disposal"); tag("reader_language")
        // Answer blocks stay hidden until draft_answers is clicked.
        assertFalse(has("draft_block_en-a1"))
        click("draft_answers"); tag("draft_block_en-a1")
        click("draft_glossary_toggle"); tag("draft_glossary")
        // At the smallest text size the smaller button is disabled; one step larger enables it.
        tag("reader_smaller").assertIsNotEnabled(); click("reader_larger"); tag("reader_smaller").assertIsEnabled()
        // Matches the entry only inside the contents list, since the same text may also appear in
        // the body.
        click("reader_contents"); tag("reader_contents_list"); compose.onNode(hasText("Step by step") and hasAnyAncestor(hasTestTag("reader_contents_list"))).performClick(); waitGone("reader_contents_list")
        click("reader_top")
        click("draft_check_en-c1")
        compose.waitUntil(5_000) { ticked("docxfirst:menstrual-disposal:en-c1") }
        // The study set: the draft's pictures and the ticked steps, after each of its buttons.
        clickText(string(R.string.a07_picture_learning)); tag("draft_image_steps")
        clickText(string(R.string.reader_close)); waitGone("draft_study_set")
        clickText(string(R.string.checklist)); find(hasText("I have a bin with a lid") and hasAnyAncestor(hasTestTag("draft_study_set")))
        clickText(string(R.string.reader_close)); waitGone("draft_study_set")
        click("draft_save_progress")
        compose.waitUntil(5_000) { learning("topic:menstrual-disposal")?.saved == true }
        click("complete_draft_topic")
        compose.waitUntil(5_000) { learning("topic:menstrual-disposal")?.completed == true }
        click("reader_sources"); click("source_link_https://www.who.int/health-topics/sanitation")
        assertEquals(Intent.ACTION_VIEW, shadowOf(compose.activity).nextStartedActivity.action)
        // Started and stopped before the engine is ready; then read to its end.
        click("draft_read_out")
        // startReadOut sets Playing before the engine is ready, so the button turns to pause at
        // once.
        compose.waitUntil(5_000) { vm.draft.playback == PlaybackState.Playing }
        tag("draft_read_out").assertTextEquals(string(R.string.pause))
        // Stopping clears speech, so that engine's later init is dropped by the speech === engine
        // check.
        click("draft_read_out")
        compose.waitUntil(5_000) { vm.draft.playback == PlaybackState.Idle }
        click("draft_read_out")
        // Takes the third engine, the one the last click created and speech still holds.
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // Firing onInit with SUCCESS runs the posted block, which sets the language and speaks the
        // joined blocks.
        shadowOf(tts).onInitListener?.onInit(TextToSpeech.SUCCESS); compose.waitForIdle()
        assertTrue(shadowOf(tts).lastSpokenText.contains("Wrap the used pad"))
        // Once speaking ends, the done path stops playback because this engine is still current.
        compose.waitUntil(5_000) { vm.draft.playback == PlaybackState.Idle }
        click("reader_language")
        compose.waitUntil(5_000) { vm.prefs.value.bengali }
        // The Bengali preference switches the Learn labels, checked against strings loaded in a bn
        // configuration.
        tab("learn"); text(bengali(R.string.saved_only))
    }

    @Test
    fun journeyTicksAreKeptForTheChosenStage() {
        tab("me"); clickText(string(R.string.stage)); clickText(string(stageNameOf(Stage.POSTPARTUM)))
        compose.waitUntil(5_000) { vm.prefs.value.stage == Stage.POSTPARTUM.name }
        compose.activity.onBackPressedDispatcher.onBackPressed()
        clickText(string(R.string.journey))
        text(string(R.string.journey_body))
        // Ticking the first postpartum journey label is stored under index 0 of that stage's key.
        clickText(string(org.example.bww.dev.feature.journeyLabels(Stage.POSTPARTUM).first()))
        compose.waitUntil(5_000) { ticked("journey-POSTPARTUM-0") }
    }

    private fun stageNameOf(stage: Stage) = org.example.bww.dev.feature.stageName(stage)
}
