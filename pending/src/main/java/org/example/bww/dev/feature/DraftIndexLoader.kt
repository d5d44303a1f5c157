/*
 * Builds a DraftIndex from the repository's topic ids, which the set deduplicates.
 */
package org.example.bww.dev.feature

import android.content.res.AssetManager

import kotlinx.coroutines.CancellationException

private suspend fun loadDraftIndex(assets: AssetManager?): DraftIndex =
  try {
    // Null assets throws here and ends in the loading index below.
    val entries = DocxFirstRepository(assets!!).entries()
    DraftIndex(topicIds = entries.map { it.topicId }.toSet(), isReady = true)
  } catch (e: CancellationException) {
    throw e
  } catch (e: Exception) {
    DraftIndex(isLoading = true)
  }
