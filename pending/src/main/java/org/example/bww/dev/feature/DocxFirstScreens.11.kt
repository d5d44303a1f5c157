/*
 * Renders a draft image in Compose and provides a helper that groups inline items into lines. The
 * image view converts a fixed 600 dp width to clamped pixels and loads the bitmap on the IO
 * dispatcher through loadDraftBitmap. It keeps a failure flag beside the produced bitmap, and both
 * decide whether the image or a placeholder text is shown.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.example.bww.dev.R

// Moves the collected inlines into the target as one line and empties the buffer.
private fun flush(buffer: MutableList<DraftInline>, target: MutableList<List<DraftInline>>) {
    if (buffer.isNotEmpty()) {
        // toList makes a copy first, so the clear below does not empty the line just added.
        target += buffer.toList()
        buffer.clear()
    }
}

// Loads the image off the main thread; shows a placeholder until it is ready or has failed.
@Composable
private fun DraftImageView(image: DraftImage, bn: Boolean) {
    val context = LocalContext.current
    val assetManager = context.assets
    val density = LocalDensity.current
    // For example, density 3 gives 1800 px, clamped to 1280; density 0.5 gives 300, raised to 320.
    val maxPx = with(density) { 600.dp.roundToPx() }.coerceIn(320, 1280)
    val failed = remember(image.id) { mutableStateOf(false) }
    // A change to any key restarts the load, and the state stays null until it finishes.
    val bitmap by produceState<ImageBitmap?>(
        initialValue = null,
        key1 = assetManager,
        key2 = image.id,
        key3 = maxPx,
    ) {
        // Resetting on each restart keeps a failure from an earlier key from showing.
        failed.value = false
        value = withContext(Dispatchers.IO) {
            loadDraftBitmap(image, maxPx, assetManager)
        }
        // A null result from the loader counts as failure and switches the placeholder text.
        failed.value = value == null
    }
    val ratio = image.width.toFloat() / image.height.toFloat()
    // The delegated property cannot be smart-cast, so a local copy is checked instead.
    val bmp = bitmap
    if (bmp != null) {
        Image(
            bitmap = bmp,
            contentDescription = image.alt(bn),
            modifier =
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(ratio)
                    .testTag("draft_image_${image.id}"),
            contentScale = ContentScale.Fit,
        )
    } else {
        // The placeholder takes the same aspect ratio as the image, so layout does not jump when
        // the bitmap arrives.
        Box(modifier = Modifier.fillMaxWidth().aspectRatio(ratio)) {
            Text(
                text =
                    stringResource(
                        if (failed.value) R.string.draft_image_failed else R.string.draft_loading,
                    ),
                modifier = Modifier.padding(12.dp),
            )
        }
    }
}
