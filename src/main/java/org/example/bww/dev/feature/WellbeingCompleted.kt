/*
 * Flips a lesson's completion flag with a read and then a write, both inside act, so a database
 * failure only sets the action error flag.
 */
package org.example.bww.dev.feature

import org.example.bww.dev.core.data.LearningRecord

/** Toggles the completion flag of a lesson, creating its learning record when none is stored yet.
*/
internal fun WellbeingViewModel.completed(id: String) = act {
    val current = graph.database.dao().learning(id) ?: LearningRecord(id)
    graph.database.dao().putLearning(current.copy(completed = !current.completed))
}
