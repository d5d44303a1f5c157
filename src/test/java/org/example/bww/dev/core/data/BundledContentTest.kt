/*
 * Checks the content bundled in the app's assets as the app graph loads it in a Robolectric test.
 * It covers lessons, topics and their links, administrative areas, services, the paged facility
 * directory, draft documents with their images, and the audio files. The asserted counts are tied
 * to the shipped files, so changing the assets means changing these numbers. Two further tests
 * check that a lesson past its review date is left out and that a damaged installed directory
 * database is replaced from the asset.
 */
package org.example.bww.dev.core.data

import java.io.File
import kotlinx.coroutines.runBlocking
import org.example.bww.dev.TestStart
import org.example.bww.dev.core.model.LifeStageJourney
import org.example.bww.dev.core.model.RecommendationMatrix
import org.example.bww.dev.feature.DocxFirstRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BundledContentTest {
    private val app = TestStart.app(bengali = null)

    @Test
    fun everyBundledFileLoadsAtStartWithoutErrors() = runBlocking<Unit> {
        val graph = app.graph
        val catalogue = graph.catalogue
        assertEquals(emptyList<String>(), catalogue.errors)
        assertEquals(8, catalogue.lessons.size)
        assertEquals(40, catalogue.topics.size)
        // Every topic that a suggestion or a life-stage guide links to is in the catalogue.
        assertEquals(emptySet<String>(), RecommendationMatrix.topicIds() + LifeStageJourney.topicIds() - catalogue.topics.map { it.topicId }.toSet())
        assertTrue(catalogue.topicCatalogue.linked("handwashing", catalogue.lessons).single().id == "handwashing-basics")
        assertEquals(listOf("Dhaka", "Khulna"), catalogue.divisions.map { it.en })
        assertTrue(catalogue.areas.isNotEmpty() && catalogue.regions.isNotEmpty())
        assertEquals(5, catalogue.services.size)
        // The saved area id dhaka-savar is restored with upz-savar as its child.
        assertEquals("upz-savar", graph.administrativeAreas.restore(UserPreferences(areaId = "dhaka-savar")).child)
        // The query dakop matches exactly one entry, upz-dacope.
        assertEquals(listOf("upz-dacope"), graph.administrativeAreas.entries.filter { it.matches("dakop") }.map { it.id })
        assertTrue(graph.directory.areas().any { it.district == "Bagerhat" })
        val firstPage = graph.directory.search(DirectoryFilter())
        // An unfiltered search reports 58 entries in 2 pages with 50 on the first page, so a page
        // holds 50 and 58 / 50 rounds up to 2.
        assertEquals(listOf(58, 2, 50), listOf(firstPage.total, firstPage.pages, firstPage.items.size))
        assertNotNull(graph.directory.get("osm_1"))
        assertNotNull(graph.directory.get("dghs_1"))
        val drafts = DocxFirstRepository(app.assets)
        assertEquals(listOf("menstrual-disposal"), drafts.entries().map { it.topicId })
        val draft = drafts.load("menstrual-disposal")!!
        assertTrue(draft.reading(false).any { block -> block.inlines.any { it.imageId == "cover" } })
        // Opening and closing these files only proves they are packaged; openFd also needs the
        // audio file stored uncompressed in the APK.
        app.assets.open("docxfirst/" + draft.images.getValue("cover").path).close()
        app.assets.openFd("audio/en/menstrual-health.wav").close()
    }

    @Test
    fun lessonPastItsReviewDateIsDropped() {
        // The lesson is present in the raw file, so its absence from the catalogue must come from
        // the review-date filter and not from missing data.
        val raw = app.assets.open("published_lessons.json").bufferedReader().readText()
        assertTrue("water-storage-2025" in raw)
        assertFalse(app.graph.catalogue.lessons.any { it.id == "water-storage-2025" })
    }

    @Test
    fun directoryNeverOpensACopyThatDiffersFromTheManifest() = runBlocking<Unit> {
        // Opening and closing the osm database makes sure an installed copy exists before the test
        // damages it.
        app.graph.directory.db("osm").close()
        val installed = File(app.noBackupFilesDir, "directory").listFiles()!!.single { it.name.endsWith("_directory_osm.sqlite") }
        // Truncating the file to its first 4096 bytes leaves a file that still exists but no
        // longer matches the manifest.
        installed.writeBytes(installed.readBytes().copyOf(4096))
        // A new process re-checks the installed copy against the manifest and installs the asset again.
        assertEquals(58, DirectoryRepository(app).search(DirectoryFilter()).total)
        // The folder again holds two files, so the damaged copy was replaced rather than kept
        // alongside a new one.
        assertEquals(File(app.noBackupFilesDir, "directory").listFiles()!!.size, 2)
    }
}
