/*
 * Keeps decoded images by string key and evicts least recently used ones once their summed
 * estimates pass the limit.
 */
package org.example.bww.dev.feature

import android.content.res.AssetManager
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.asImageBitmap

import android.util.LruCache

import androidx.compose.ui.graphics.ImageBitmap

/**
 * 8 MB LRU cache of decoded images, each sized as width * height * 4 bytes.
 */
private class DraftImageCache : LruCache<String, ImageBitmap>(8 * 1024 * 1024) {
  /**
   * A 100 by 50 image counts as 20,000 bytes.
   */
  override fun sizeOf(key: String, value: ImageBitmap): Int =
    value.width * value.height * 4
}

private val draftImages = DraftImageCache()

/** Decodes the draft image from the docxfirst assets, scaled down to at most maxPx, once. */
internal fun loadDraftBitmap(image: DraftImage, maxPx: Int, assets: AssetManager): ImageBitmap? =
  draftImages.get("${image.path}@$maxPx") ?: runCatching {
    var sample = 1
    while (maxOf(image.width, image.height) / (sample * 2) >= maxPx) sample *= 2
    assets.open(DocxFirstRepository.ROOT + image.path).use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
  }.getOrNull()?.asImageBitmap()?.also { draftImages.put("${image.path}@$maxPx", it) }
