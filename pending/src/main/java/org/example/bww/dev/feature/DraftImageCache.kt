/*
 * Keeps decoded images by string key and evicts least recently used ones once their summed
 * estimates pass the limit.
 */
package org.example.bww.dev.feature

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
