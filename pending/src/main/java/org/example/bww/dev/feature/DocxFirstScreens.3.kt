/*
 * Loads a draft lesson for a topic off the main thread, then shows a loading message, a retry
 * screen or the lesson content. A LaunchedEffect keyed on the assets, the topic and a reload
 * counter resets the state, runs loadDraftLesson on the IO dispatcher and records the result. The
 * when block checks loading before failed, so content appears only once loading has finished
 * without failing.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.example.bww.dev.R
import org.example.bww.dev.core.design.MatriShebaButton

// Loads a draft lesson and shows its loading, failure and content states.
@Composable
fun DocxFirstLessonScreen(
    vm: WellbeingViewModel,
    topicId: String?,
    allTopics: () -> Unit = {},
    savedItems: () -> Unit = {},
    services: () -> Unit
) {
    val prefs by vm.prefs.collectAsStateWithLifecycle()
    val stateHolder = rememberSaveableStateHolder()
    val context = LocalContext.current
    val assets = context.assets

    // All four state values are remembered per topicId, so switching topics starts again from
    // loading with the counter at 0.
    var reloadToken by remember(topicId) { mutableIntStateOf(0) }
    var lesson by remember(topicId) { mutableStateOf<DraftLesson?>(null) }
    var loading by remember(topicId) { mutableStateOf(true) }
    var failed by remember(topicId) { mutableStateOf(false) }

    // Clearing lesson before each load keeps a lesson that is out of date from showing while the
    // next one loads.
    LaunchedEffect(assets, topicId, reloadToken) {
        loading = true
        failed = false
        lesson = null
        try {
            val loaded = withContext(Dispatchers.IO) {
                loadDraftLesson(topicId, assets)
            }
            lesson = loaded
            // A null result from loadDraftLesson counts as a failure, the same as a thrown
            // exception.
            failed = lesson == null
        } catch (cancelled: CancellationException) {
            // Rethrowing cancellation lets a restarted or disposed effect stop instead of showing
            // the failure screen.
            throw cancelled
        } catch (e: Exception) {
            failed = true
        } finally {
            // The finally block clears loading on every exit path.
            loading = false
        }
    }

    when {
        loading -> Text(
            text = stringResource(R.string.draft_loading),
            modifier = Modifier.padding(20.dp)
        )

        failed -> Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(stringResource(R.string.draft_load_failed))
            // Incrementing the token, for example from 0 to 1, changes an effect key, so the load
            // runs again.
            MatriShebaButton(onClick = { reloadToken += 1 }) {
                Text(stringResource(R.string.action_retry))
            }
        }

        else -> lesson?.let { loadedLesson ->
            val language = if (prefs.bengali) "bn" else "en"
            // The key pairs topic and language, for example "t1:bn", so saved UI state inside the
            // content is kept apart for each topic and language.
            stateHolder.SaveableStateProvider(
                key = "${loadedLesson.topicId}:$language"
            ) {
                DocxLessonContent(
                    lesson = loadedLesson,
                    vm = vm,
                    allTopics = allTopics,
                    savedItems = savedItems,
                    services = services,
                    prefs = prefs
                )
            }
        }
    }
}
