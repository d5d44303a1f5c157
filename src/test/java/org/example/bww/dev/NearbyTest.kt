/*
 * Exercises the Nearby directory through its semantics tree. cards() reads the text of each node
 * tagged facility_…, and count() reads the single dir_empty node, whose text starts with the
 * result count. The tests poll these until the list reflects a query, filter, page, location or
 * area change. Location is driven by first answering the permission request through Robolectric
 * and then pushing fixes into the shadow LocationManager. Outgoing intents for dialling, maps and
 * the licence are read back with started().
 */
package org.example.bww.dev

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.example.bww.dev.feature.administrativeArea
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Nearby: the directory's search, filters and pages, near me, a typed point, facility and service details. */
class NearbyTest : AppTest() {
    /**
     * Matches any node whose test tag begins with facility_, so every card counts whatever its id.
     */
    private val card = SemanticsMatcher("a facility card") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("facility_") == true }
    /**
     * Joins a card's text pieces with spaces, or gives an empty string when it has none, so the
     * tests can check substrings.
     */
    private fun cards(): List<String> = compose.onAllNodes(card).fetchSemanticsNodes().map { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString(" ") { it.text } }
    /**
     * single() throws when there is no dir_empty node or more than one; settled() catches that
     * with runCatching while the screen is still loading.
     */
    private fun count() = compose.onAllNodes(androidx.compose.ui.test.hasTestTag("dir_empty")).fetchSemanticsNodes().single().config[SemanticsProperties.Text].first().text
    /** Waits for the directory's search to end, after which the list above the 999 card stays put. */
    private fun settled() = compose.waitUntil(15_000) { runCatching { count().first().isDigit() }.getOrDefault(false) }
    /**
     * Robolectric removes the intent it returns, so each call yields the next activity started.
     */
    private fun started(): Intent = shadowOf(compose.activity).nextStartedActivity
    /**
     * A getter, so each use gets the shadow of the current activity's location service.
     */
    private val locations get() = shadowOf(compose.activity.getSystemService(LocationManager::class.java))

    /**
     * The locate tap must already have requested permissions. This takes that pending request,
     * grants both location permissions to the application, and returns a result listing both as
     * granted.
     */
    private fun grantLocation() {
        val request = shadowOf(compose.activity).nextStartedActivityForResult.intent
        val permissions = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(compose.activity.application).grantPermissions(*permissions)
        shadowOf(compose.activity).receiveResult(request, Activity.RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED)))
        compose.waitForIdle()
    }

    private fun fix(latitude: Double, longitude: Double) {
        // The fix's wall time and elapsed-realtime are set to now, so it reads as current; it goes
        // through the network provider that the near-me test enables.
        locations.simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply { this.latitude = latitude; this.longitude = longitude; accuracy = 30f; time = System.currentTimeMillis(); elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos() })
        compose.waitForIdle()
    }

    @Test
    fun searchFiltersAndPagesThroughTheDirectory() {
        tab("nearby"); tag("screen_nearby")
        // The whole directory must be counted before anything else; the count text is the number
        // followed by " ·".
        compose.waitUntil(15_000) { count().startsWith("58 ·") }
        val first = cards().first()
        clickText(string(R.string.dir_next))
        // Paging is shown by the first card changing on Next and coming back on Previous.
        compose.waitUntil(5_000) { cards().isNotEmpty() && cards().first() != first }
        clickText(string(R.string.dir_prev))
        compose.waitUntil(5_000) { cards().firstOrNull() == first }

        tag("dir_query").performTextReplacement("Dacope")
        compose.waitUntil(5_000) { cards().isNotEmpty() && cards().all { "Dacope" in it } }
        tag("dir_query").performTextReplacement("zzzz")
        // A query that matches nothing gives a zero count and no cards.
        compose.waitUntil(5_000) { count().startsWith("0 ·") && cards().isEmpty() }
        // Emptying the query lifts the text filter before the district and type filters are tried.
        tag("dir_query").performTextReplacement("")

        click("dir_area_location"); click("dir_district"); clickText("Khulna", substring = true)
        compose.waitUntil(5_000) { cards().isNotEmpty() && cards().all { "Khulna" in it } }
        click("dir_type"); clickText("hospital")
        // Filters combine, so every card must name both the district and the type.
        compose.waitUntil(5_000) { cards().isNotEmpty() && cards().all { "Khulna" in it && "hospital" in it } }

        // The profile's district (Gazipur) becomes the filter through the crosswalk.
        vm.administrativeArea(org.example.bww.dev.core.data.AreaSelection("div-dhaka", "dist-gazipur", "")) {}
        // The profile area is set through the view model first; tapping the profile-area filter
        // should then limit cards to that district.
        click("dir_profile_area")
        compose.waitUntil(5_000) { cards().isNotEmpty() && cards().all { "Gazipur" in it } }
    }

    @Test
    fun nearMeSortsByDistanceAndATypedPointWinsOverALateFix() {
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        tab("nearby"); clickText(string(R.string.dir_locate))
        grantLocation()
        fix(22.58, 89.53)
        // The shown point is the fix rounded to four decimals.
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("22.5800, 89.5300")).fetchSemanticsNodes().isNotEmpty() }
        // With the point set, the nearest facility comes first.
        compose.waitUntil(5_000) { cards().firstOrNull()?.contains("Dacope") == true }
        // Formatting the distance string with an empty argument and trimming it leaves the label's
        // fixed text, which every distance-sorted card must contain.
        assertTrue(cards().first().contains(string(R.string.dir_distance, "").trim()))
        // The status line must read the nearby label, a colon, and the number before the first
        // space of the count text.
        compose.waitUntil(5_000) { tag("dir_nearby_status").fetchSemanticsNode().config[SemanticsProperties.Text].first().text == "${string(R.string.dir_nearby)}: ${count().substringBefore(' ')}" }

        // A typed point: first out of range, then Savar; a fix that arrives later is ignored.
        click("dir_area_nearby") // permitted already: a new fix is under way
        click("dir_manual")
        fun typed(latitude: String, longitude: String) {
            // The last two text fields are latitude then longitude. The last node with the locate
            // text is the typed-point form's button, since an earlier locate button is also on
            // screen.
            compose.onAllNodes(hasSetTextAction()).let { it[it.fetchSemanticsNodes().size - 2].performTextReplacement(latitude); it[it.fetchSemanticsNodes().size - 1].performTextReplacement(longitude) }
            compose.onAllNodes(androidx.compose.ui.test.hasText(string(R.string.dir_locate))).let { it[it.fetchSemanticsNodes().size - 1].performClickAndIdle() }
        }
        // A latitude of 95 lies outside −90 to 90, so the point is refused.
        typed("95", "89")
        text(string(R.string.dir_invalid_point))
        typed("23.84", "90.25")
        // This fix arrives after the typed point, and the assertions below expect the typed Savar
        // point to stay in force.
        fix(22.58, 89.53)
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("23.8400, 90.2500")).fetchSemanticsNodes().isNotEmpty() }
        compose.waitUntil(5_000) { cards().firstOrNull()?.contains("Savar") == true }
    }

    private fun androidx.compose.ui.test.SemanticsNodeInteraction.performClickAndIdle() { performClick(); compose.waitForIdle() }

    @Test
    fun facilityDetailsCallMapsAndSources() {
        tab("nearby"); tag("dir_query").performTextReplacement("Dhamrai Hospital 1")
        // The query is narrow enough to leave exactly one card before its details are opened.
        compose.waitUntil(5_000) { cards().size == 1 }
        click("facility_osm_2"); tag("screen_facility")
        clickText(string(R.string.call))
        // The dial intent must carry the facility's number as its URI's scheme-specific part.
        assertEquals(Intent.ACTION_DIAL to "01700000001", started().let { it.action to it.data?.schemeSpecificPart })
        clickText(string(R.string.dir_maps))
        // Maps opens a directions link.
        assertTrue(started().dataString!!.startsWith("https://www.google.com/maps/dir/"))
        clickText(string(R.string.dir_license))
        assertEquals("https://www.openstreetmap.org/copyright", started().dataString)
    }

    @Test
    fun areaServicesContextsAndTheEmergencyCard() {
        // Setting the area through the view model makes the area's service line, with its number,
        // appear on Nearby.
        vm.area("dhaka-savar")
        tab("nearby")
        clickText("Savar Upazila Health Complex · 0277890123")
        tag("freshness")
        clickText(string(R.string.call))
        assertEquals("0277890123", started().data?.schemeSpecificPart)
        // Waiting for the search to finish first keeps the emergency card in place before it is
        // tapped.
        tab("nearby"); settled()
        clickText("Call 999")
        assertEquals("999", started().data?.schemeSpecificPart)
        clickText(string(R.string.region_context))
        text("Towns and cities; hospitals may be close")
    }
}
