package org.example.bww.dev

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import org.example.bww.dev.feature.WellbeingViewModel
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A test that starts the app as a phone does, in English, and drives it through its screens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp-xhdpi")
abstract class AppTest {
    init { TestStart.app() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    val vm: WellbeingViewModel get() = ViewModelProvider(compose.activity)[WellbeingViewModel::class.java]

    fun waitTag(tag: String) = compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }
    fun waitText(text: String, substring: Boolean = false) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
    fun waitGone(tag: String) = compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isEmpty() }

    /** The node with this tag, scrolled into a lazy list first when it lies beyond what is composed. */
    fun tag(tag: String): SemanticsNodeInteraction {
        if (runCatching { compose.waitUntil(3_000) { has(tag) } }.isFailure) {
            val lists = compose.onAllNodes(hasScrollToNodeAction())
            repeat(lists.fetchSemanticsNodes().size) { i -> if (!has(tag)) runCatching { lists[i].performScrollToNode(hasTestTag(tag)) } }
        }
        waitTag(tag)
        return compose.onNodeWithTag(tag)
    }
    fun text(text: String, substring: Boolean = false): SemanticsNodeInteraction { waitText(text, substring); return compose.onAllNodes(hasText(text, substring)).onFirst() }
    fun click(tag: String) { tag(tag).run { runCatching { performScrollTo() }; performClick() }; compose.waitForIdle() }
    fun clickText(text: String, substring: Boolean = false) { text(text, substring).run { runCatching { performScrollTo() }; performClick() }; compose.waitForIdle() }
    fun tab(name: String) = click("nav_$name")
    fun string(id: Int, vararg args: Any): String = compose.activity.getString(id, *args)
    fun has(tag: String) = compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()
}
