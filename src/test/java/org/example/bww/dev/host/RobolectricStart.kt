package org.example.bww.dev.host

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import org.example.bww.dev.MainActivity
import org.example.bww.dev.Screens
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under Robolectric, its host here: WellbeingApp and MainActivity as on a phone,
 * with the stand-in keystore installed first. It waits for the preferences to load, prints the
 * texts of the first screen and saves a screenshot under target/screenshots.
 * Run: mvn -B test -Dtest=RobolectricStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
class RobolectricStart {
    init { AndroidKeyStoreStandIn.install() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        Screens.waitForTag(compose, "screen_today")
        compose.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
            fun walk(node: androidx.compose.ui.semantics.SemanticsNode): List<String> =
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::walk)
            walk(root).forEach { println("text: $it") }
        }
        Screens.save(Screens.copyWindow(compose), "start.png")
    }
}
