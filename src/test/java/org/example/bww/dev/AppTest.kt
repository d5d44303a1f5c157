package org.example.bww.dev

import android.content.res.Configuration
import androidx.compose.ui.test.SemanticsMatcher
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
import java.util.Locale
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A test that starts the app as a phone does, in English, and drives it through its screens. The
 * screen is 320dp wide: under Robolectric a dialog holding a text field re-lays itself out without
 * end on wider screens.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h2000dp-xhdpi")
abstract class AppTest {
    init { TestStart.app() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    val vm: WellbeingViewModel get() = ViewModelProvider(compose.activity)[WellbeingViewModel::class.java]

    fun waitGone(tag: String) = compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isEmpty() }

    /** The first node that matches, scrolled into a lazy list first when it lies beyond what is composed. */
    fun find(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        fun present() = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
        if (runCatching { compose.waitUntil(3_000) { present() } }.isFailure) {
            val lists = compose.onAllNodes(hasScrollToNodeAction())
            repeat(lists.fetchSemanticsNodes().size) { i -> if (!present()) runCatching { lists[i].performScrollToNode(matcher) } }
        }
        compose.waitUntil(15_000) { present() }
        return compose.onAllNodes(matcher).onFirst()
    }
    fun tag(tag: String): SemanticsNodeInteraction = find(hasTestTag(tag))
    fun text(text: String, substring: Boolean = false): SemanticsNodeInteraction = find(hasText(text, substring))
    fun click(tag: String) { tag(tag).run { runCatching { performScrollTo() }; performClick() }; compose.waitForIdle() }
    fun clickText(text: String, substring: Boolean = false) { text(text, substring).run { runCatching { performScrollTo() }; performClick() }; compose.waitForIdle() }
    fun tab(name: String) = click("nav_$name")
    fun string(id: Int, vararg args: Any): String = compose.activity.getString(id, *args)
    fun bengali(id: Int, vararg args: Any): String =
        compose.activity.createConfigurationContext(Configuration(compose.activity.resources.configuration).apply { setLocale(Locale.forLanguageTag("bn")) }).getString(id, *args)
    fun has(tag: String) = compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()
}
