/*
 * Checks under Robolectric that resource ids in R resolve through the compiled table: a string
 * with format arguments, a colour, two drawables and a theme style. The drawables are compared at
 * their centre pixel, so both ids pointing at one image fails.
 */
package org.example.bww.dev

import android.graphics.drawable.BitmapDrawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The resource pipeline: aapt's table answers R.java's hand-kept ids. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val res = TestStart.app().resources

    @Test
    fun stringColourAndDrawableResolveThroughRJava() {
        assertEquals("org.example.bww.dev:string/your_progress", res.getResourceName(R.string.your_progress))
        // The arguments 2 and 3 fill the string's two counts.
        assertEquals("Completed: 2 · Saved: 3", res.getString(R.string.your_progress, 2, 3))
        assertEquals(0xFFA4245A.toInt(), res.getColor(R.color.ms_primary_action, null))
        val active = res.getDrawable(R.drawable.ms_home_active, null) as BitmapDrawable
        val inactive = res.getDrawable(R.drawable.ms_home, null) as BitmapDrawable
        val centre = active.bitmap.width / 2
        assertNotEquals(active.bitmap.getPixel(centre, centre), inactive.bitmap.getPixel(centre, centre))
        assertEquals("org.example.bww.dev:style/Theme.Wellbeing", res.getResourceName(R.style.Theme_Wellbeing))
    }
}
