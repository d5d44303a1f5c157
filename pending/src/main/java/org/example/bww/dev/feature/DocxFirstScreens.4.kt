/*
 * Shows three draft lessons in a fixed order, one at a time, inside a Surface. DraftLessonBody
 * gets the advance callback, which moves each lesson from introduction to quiz to finish; after
 * the last lesson's quiz it calls home.
 */
package org.example.bww.dev.feature

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

@Composable
fun DocxFirstLessonScreen(
    model: WellbeingViewModel,
    state: State<UserPreferences>,
    back: () -> Unit,
    home: () -> Unit
) {
    val preferences by state
    val drafts = listOf(dbdaDraft, socialCommunityDraft, generalKnowledgeDraft)
    // step indexes drafts, and current always matches drafts[step]; both are remembered across
    // recompositions, while the drafts list is rebuilt each time.
    var step by remember { mutableIntStateOf(0) }
    var current by remember { mutableStateOf(drafts[0]) }
    var introDone by remember { mutableStateOf(false) }
    var quizStarted by remember { mutableStateOf(false) }
    // Moves to the next draft lesson, or leaves the screen after the last one.
    val finishStep: () -> Unit = {
        if (step < drafts.size - 1) {
            step += 1
            // Reads drafts after step is incremented, so going from step 0 to 1 loads
            // socialCommunityDraft.
            current = drafts[step]
            // Clearing both flags makes the next lesson open at its introduction.
            introDone = false
            quizStarted = false
        } else {
            home()
        }
    }
    // Goes from the introduction to the quiz, then on to the next lesson.
    val advance: () -> Unit = {
        when {
            !introDone -> introDone = true
            !quizStarted -> quizStarted = true
            else -> finishStep()
        }
    }
    val lesson = current
    Surface {
        DraftLessonBody(model, lesson, preferences.bengali, back, advance, home)
    }
}
