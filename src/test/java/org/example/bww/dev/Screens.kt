/*
 * Gives Compose UI tests running on Robolectric two tools: a wait until a node with a given test
 * tag exists, and a screenshot of the activity window. copyWindow waits for the UI to go idle and
 * asks PixelCopy to fill a bitmap sized to the decor view. It then drains the main looper so the
 * copy callback runs before its result is checked. save writes the returned bitmap out as a PNG
 * file.
 */
package org.example.bww.dev

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.ext.junit.rules.ActivityScenarioRule
import java.io.File
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf

/** Test helpers: waiting for a screen, and a PixelCopy screenshot (captureToImage hangs here). */
object Screens {
    /**
     * Polls the semantics tree for up to 15 seconds and fails with a timeout if no node ever
     * carries the tag.
     */
    fun <A : ComponentActivity> waitForTag(compose: AndroidComposeTestRule<ActivityScenarioRule<A>, A>, tag: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

    fun <A : ComponentActivity> copyWindow(compose: AndroidComposeTestRule<ActivityScenarioRule<A>, A>): Bitmap {
        compose.waitForIdle()
        val window = compose.activity.window
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        var result: Int? = null
        PixelCopy.request(window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
        // The PixelCopy callback is posted to the main looper, which Robolectric does not run by
        // itself; without this idle, result is still null and the assertion fails.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PixelCopy.SUCCESS, result)
        return bitmap
    }

    fun save(bitmap: Bitmap, name: String): File {
        // The bww.screenshotDir system property, when set, overrides the default folder; mkdirs
        // creates it, and a file with the same name is overwritten.
        val dir = File(System.getProperty("bww.screenshotDir") ?: "target/screenshots").apply { mkdirs() }
        return File(dir, name).also { file -> file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }; println("screenshot -> $file") }
    }
}
