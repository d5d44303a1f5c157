/*
 * Flips a learning record's saved flag, starting from a default record when the id has none
 * stored.
 */
package org.example.bww.dev.feature

import org.example.bww.dev.core.data.LearningRecord

internal suspend fun WellbeingViewModel.saveLearningToggle(id: String) {
    val dao = graph.database.dao()
    val current = dao.learning(id) ?: LearningRecord(lessonId = id)
    dao.putLearning(current.copy(saved = !current.saved))
}
