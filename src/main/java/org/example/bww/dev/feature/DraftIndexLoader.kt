/*
 * Builds a DraftIndex from the repository's topic ids, which the set deduplicates.
 */
package org.example.bww.dev.feature

import android.content.res.AssetManager

import kotlinx.coroutines.CancellationException

private suspend fun loadDraftIndex(assets: AssetManager?): DraftIndex =
  try {
    // Null assets throws here and ends in the failed index below.
    val entries = DocxFirstRepository(assets!!).entries()
    DraftIndex(ids = entries.map { it.topicId }.toSet(), ready = true)
  } catch (e: CancellationException) {
    throw e
  } catch (e: Exception) {
    DraftIndex(ready = true, failed = true)
  }

/** The topic ids the draft catalogue lists; a broken catalogue throws. */
internal fun readDraftIndex(assets: AssetManager): Set<String> = DocxFirstRepository(assets).entries().map { it.topicId }.toSet()

/** The draft lesson of a topic, or null for no topic or one the catalogue does not list. */
internal fun loadDraftLesson(topicId: String?, assets: AssetManager): DraftLesson? = topicId?.let { DocxFirstRepository(assets).load(it) }
