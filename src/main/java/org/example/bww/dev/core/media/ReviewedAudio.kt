/*
 * Private RowScope extension composable, callable only from Row content within this file.
 */
package org.example.bww.dev.core.media

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.example.bww.dev.R
import android.media.MediaPlayer
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import org.example.bww.dev.core.model.Lesson

// Label shown inside the replay button.
@Composable
private fun RowScope.ReplayContent() {
    // The text is read from resources, so it follows the active locale.
    Text(stringResource(R.string.replay))
}

/*
 * Plays a lesson's reviewed audio clip in English or Bengali from the app's assets, with a
 * progress bar and play/pause and restart buttons. If the lesson has not been reviewed, is a demo,
 * or has no clip in the chosen language, it shows an unavailable message instead. A disposable
 * effect prepares the MediaPlayer, pauses it when the screen stops, and releases it on disposal. A
 * second effect polls the playback position while audio is playing. The buttons use the prepared
 * player and report any failure through the shared error flag.
 */
@Composable
fun ReviewedAudio(lesson: Lesson, bengali: Boolean) {
    val context = LocalContext.current
    val assetPath = if (bengali) lesson.audioBn else lesson.audioEn
    Text(stringResource(R.string.audio), style = MaterialTheme.typography.titleMedium)
    // The early return happens before any state or effect is created, so no player is ever built
    // for an unavailable clip.
    if (!lesson.audioReviewed || assetPath == null || lesson.demo) {
        Text(stringResource(R.string.audio_unavailable))
        return
    }
    // All of these states are keyed on assetPath, so switching language resets the player, playing
    // flag, error and progress together.
    val player = remember(assetPath) { mutableStateOf<MediaPlayer?>(null) }
    val isPlaying = remember(assetPath) { mutableStateOf(false) }
    val error = remember(assetPath) { mutableStateOf(false) }
    val progress = remember(assetPath) { mutableFloatStateOf(0f) }
    val lifecycleOwner = LocalLifecycleOwner.current

    // When the asset, context or lifecycle owner changes, onDispose releases the old player before
    // a new one is prepared.
    DisposableEffect(assetPath, context, lifecycleOwner) {
        val preparedPlayer = MediaPlayer()
        val prepared = runCatching {
            context.assets.openFd(assetPath).use { afd ->
                preparedPlayer.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            }
            preparedPlayer.setOnCompletionListener {
                isPlaying.value = false
                // Progress is set to 1 on completion because the last poll may have read a
                // position just short of the end.
                progress.floatValue = 1f
            }
            preparedPlayer.setOnErrorListener { _, _, _ ->
                error.value = true
                isPlaying.value = false
                // Returning true marks the error as handled, so MediaPlayer does not then call the
                // completion listener.
                true
            }
            preparedPlayer.prepare()
            // The player is published only after prepare succeeds, so the buttons stay disabled if
            // opening or preparing fails.
            player.value = preparedPlayer
            preparedPlayer
        }
        if (prepared.isFailure) {
            // The unused player is released here, and prepared holds no value, so onDispose does
            // not release it a second time.
            preparedPlayer.release()
            error.value = true
        }
        // Pause playback when the screen is no longer visible.
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                runCatching { prepared.getOrNull()?.pause() }
                // Clearing the flag also ends the polling loop.
                isPlaying.value = false
            }
        }
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
            prepared.getOrNull()?.release()
            player.value = null
        }
    }

    // Poll the playback position while playing to update the progress bar.
    LaunchedEffect(isPlaying.value) {
        while (isPlaying.value) {
            val current = player.value
            // The duration check avoids dividing by zero or by the negative value reported when
            // the length is unknown.
            if (current != null && current.duration > 0) {
                progress.floatValue = current.currentPosition.toFloat() / current.duration
            }
            delay(250)
        }
    }

    if (error.value) Text(stringResource(R.string.audio_error))
    val emptyAudioDescription = stringResource(R.string.empty_audio_progress)
    LinearProgressIndicator(
        progress = { progress.floatValue },
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = false) {
                contentDescription = emptyAudioDescription
            },
    )
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(
            onClick = {
                runCatching {
                    player.value?.let { current ->
                        if (isPlaying.value) current.pause() else current.start()
                        // If start or pause throws, this line is skipped, so the flag keeps its
                        // old value and the error text appears.
                        isPlaying.value = !isPlaying.value
                    }
                }
                    .onFailure { error.value = true }
            },
            enabled = player.value != null,
        ) {
            Text(stringResource(if (isPlaying.value) R.string.pause else R.string.play))
        }
        OutlinedButton(
            onClick = {
                runCatching {
                    // Restart rewinds and resets the bar first, and setting isPlaying to true then
                    // starts the polling loop.
                    player.value?.seekTo(0)
                    progress.floatValue = 0f
                    player.value?.start()
                    isPlaying.value = true
                }
                    .onFailure { error.value = true }
            },
            enabled = player.value != null,
        ) {
            Text(stringResource(R.string.replay))
        }
    }
}
