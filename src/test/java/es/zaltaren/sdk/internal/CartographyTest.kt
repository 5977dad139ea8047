/*
 * Runs the communication manager's cartography calls against the BackendServer that SdkRule
 * starts. Each call goes through sdk.result, which hands the call a handler and returns its
 * outcome as a Result. fetch unwraps that Result, and failure reads the SDK error code from it.
 * Most calls use the TIMED_CACHE strategy. Some tests then stop the server, or swap it for one
 * over another data folder, to see what the SDK answers from its cache or files.
 */
package es.zaltaren.sdk.internal

import android.graphics.Bitmap
import backend.BackendServer
import es.zaltaren.sdk.SdkRule
import es.zaltaren.sdk.ZaltarenSdk
import es.zaltaren.sdk.awaitCacheWrites
import es.zaltaren.sdk.cacheStrategy
import es.zaltaren.sdk.configuration.network.NetworkOptions.CacheStrategy
import es.zaltaren.sdk.model.cartography.Building
import es.zaltaren.sdk.model.cartography.BuildingInfo
import es.zaltaren.sdk.model.cartography.Poi
import es.zaltaren.sdk.model.cartography.PoiCategory
import es.zaltaren.sdk.model.organization.OrganizationTheme
import es.zaltaren.sdk.sdkError
import es.zaltaren.sdk.utils.Handler
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The cartography jobs, each from ZaltarenSdk.communicationManager() against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class CartographyTest {
    /**
     * The rule gives the tests the running server, its url, its uploads folder and the waiting
     * helpers.
     */
    @get:Rule
    val sdk = SdkRule()
    /**
     * A getter, so the manager is looked up on each use after the rule has run, not once when the
     * test instance is built.
     */
    private val manager get() = ZaltarenSdk.communicationManager()

    /**
     * Defaults to TIMED_CACHE. Tests that must reach the server or the cache pass IGNORE_CACHE or
     * CACHE_FIRST instead.
     */
    private fun options(strategy: CacheStrategy = CacheStrategy.TIMED_CACHE) = cacheStrategy(strategy)

    /**
     * getOrThrow makes a failed call fail the test with the exception it carries.
     */
    private fun <T> fetch(call: (Handler<T>) -> Unit): T = sdk.result(call).getOrThrow()

    /**
     * Used where the call is expected to fail: the test compares the returned code with the one it
     * expects.
     */
    private fun <T> failure(call: (Handler<T>) -> Unit) = sdk.result(call).sdkError.code

    /**
     * Several tests take their building config and floors from this list.
     */
    private fun buildings() = fetch<List<Building>> { manager.fetchBuildings(options(), it) }

    @Test
    fun buildingsAndBuildingInfoWithTheirFloorsAndAnUnknownBuildingsError() {
        val buildings = buildings()
        assertEquals(listOf("1", "2"), buildings.map { it.identifier })
        with(buildings[0]) {
            // The first building is 40 wide and 20 high, centred on 40.4168, -3.7038.
            assertEquals(listOf(40.0, 20.0, 40.4168, -3.7038), listOf(dimensions.width, dimensions.height, center.latitude, center.longitude))
            // Custom fields come back as strings, so the flag is compared with "true" and not a
            // boolean.
            assertEquals("true", customFields["use_gps"])
            assertEquals(listOf("11", "12"), floors.map { it.identifier })
            assertEquals("1", config.buildingId)
            assertTrue(isCalibrated)
        }
        val info = fetch<BuildingInfo> { manager.fetchBuildingInfo("1", options(), it) }
        // Levels follow the floor order: floor 11 is level 0 and floor 12 is level 1.
        assertEquals(listOf("11" to 0, "12" to 1), info.floors.map { it.identifier to it.level })
        // An id the server does not know gives the code 404.
        assertEquals(404, failure<BuildingInfo> { manager.fetchBuildingInfo("99", options(), it) })
    }

    @Test
    fun poisOfABuildingOrOneAreStoredAndServedWhileTheServerIsStopped() {
        // Null asks for every POI of building 1; an id asks for that one POI only.
        val pois = { poi: String? -> fetch<Collection<Poi>> { manager.fetchBuildingIndoorPois("1", poi, options(), it) } }
        assertEquals(listOf("101", "102"), pois(null).map { it.identifier })
        // POI 102 lies on floor 12.
        assertEquals(listOf("12"), pois("102").map { it.position.floorIdentifier })
        fetch<Collection<PoiCategory>> { manager.fetchPoiCategories(null, options(), it) } // kept apart from the POIs
        // The fetches above have run, so the POI answer below can only come from what the SDK
        // stored.
        sdk.server.stop()
        // Both POIs still come back with the server down.
        assertEquals(listOf("101", "102"), pois(null).map { it.identifier })
    }

    @Test
    fun categoriesAndTheirIconsInlineOrFromTheirUrl() {
        val categories = fetch<Collection<PoiCategory>> { manager.fetchPoiCategories(null, options(), it) }
        assertEquals(listOf("1", "2"), categories.map { it.identifier })
        // A list of ids keeps only those categories: id 2 is the one whose code is food.
        assertEquals(listOf("food"), fetch<Collection<PoiCategory>> { manager.fetchPoiCategories(listOf("2"), options(), it) }.map { it.code })
        // Four loads, one for each category in its selected and unselected form. Each must decode
        // into a bitmap.
        for (category in categories) for (selected in listOf(true, false)) {
            assertNotNull(fetch<Bitmap> { manager.loadPoiCategoryIcon(category, selected, options(), it, ImageBitmapParser()) })
        }
        // only the selected icon inline: the normal one comes from its URL
        val partlyInline = PoiCategory.Builder().identifier("2").unselectedIcon(categories.last().unselectedIconUrl)
            .selectedIconBase64(categories.first().selectedIconBase64).unselectedIconBase64("").build()
        // Asks for the unselected icon (false), so the width of 24 is the size of the image served
        // at that URL.
        assertEquals(24, fetch<Bitmap> { manager.loadPoiCategoryIcon(partlyInline, false, options(), it, ImageBitmapParser()) }.width)
    }

    @Test
    fun geofencesOfABuildingAndOfTheBuildingSelector() {
        // Sets, so the order in which geofences arrive does not matter.
        val ids = { list: List<BuildingGeofence> -> list.map { it.identifier }.toSet() }
        // Building 1 gives its floor geofence g11 and its own g1.
        assertEquals(setOf("g11", "g1"), ids(fetch { manager.fetchInternalGeofences("1", options(), it) }))
        // One array element holds both ids separated by a comma, and the answer adds building 2's
        // g2.
        assertEquals(setOf("g11", "g1", "g2"), ids(fetch { manager.fetchBuildingSelectorGeofences(arrayOf("1,2"), options(), it) }))
    }

    @Test
    fun floorMapImage() {
        // The map URL of floor 11, the first floor of building 1.
        val floor = buildings()[0].floors[0]
        assertNotNull(fetch<Bitmap> { manager.fetchBuildingImage("1", floor.mapUrl, options(), it) })
    }

    @Test
    fun pathGraphAndModelInfo() {
        // The graph arrives as raw JSON text, so the test only checks that it holds a "links" key.
        assertTrue(fetch<BuildingModel> { manager.fetchPathGraph("1", options(), it) }.graph.contains("\"links\""))
        val config = fetch<BuildingConfig> { manager.fetchBuildingModelInfo("1", options(), it) }
        // The model URL is built on the url of the server the rule started.
        assertEquals("${sdk.url}/api/v1/buildings/1/model.zip", config.url.value)
    }

    @Test
    fun organizationTheme() {
        // Unlike the other calls, this one takes the handler first and the request second.
        val theme = fetch<OrganizationTheme> { manager.fetchOrganizationTheme(it, OrganizationThemeRequest("org", "1")) }
        assertEquals(listOf("Sample Organization", "#1565c0"), listOf(theme.organizationName, theme.themeColors.primary))
    }

    /** The chain (images preloaded, the default) downloads and unzips each building's model where ModelFileStore reads it. */
    @Test
    fun prefetchDownloadsTheBuildingsAndAnAccountWithoutBuildingsGets8007() {
        // NetworkOptionsHolder() is used with its defaults here.
        assertEquals("Info downloaded correctly", fetch<String> { manager.prefetchBuildings(listOf("1"), NetworkOptionsHolder(), it) })
        // The store is built from the building's config and the SDK cache directories, so it reads
        // the files the prefetch just wrote.
        val model = ModelFileStore(buildings()[0].config, CacheDirectories(SdkState.cache))
        // The date read back must equal the one in the served model.
        assertEquals(1718200000000, model.readModelUpdatedDate())

        // The new data folder holds only the organization properties and an empty buildings
        // folder.
        val empty = Files.createTempDirectory("data").toFile()
        File("stubs/backend/data/organization.properties").copyTo(File(empty, "organization.properties"))
        File(empty, "buildings").mkdir()
        sdk.server.stop()
        // The new server starts on the old port, so the url the SDK already has reaches it.
        sdk.server = BackendServer(empty, sdk.uploads, SdkRule.EMAIL, SdkRule.API_KEY).apply { start(URI(sdk.url).port) }
        // IGNORE_CACHE keeps the earlier prefetch from answering. With no buildings to prefetch,
        // the code is 8007.
        assertEquals(8007, failure<String> { manager.prefetchBuildings(emptyList(), options(CacheStrategy.IGNORE_CACHE), it) })
    }

    /** An archive with folders: a nested file needs no folder entry of its own, and one cut short lists nothing. */
    @Test
    fun modelArchiveWithFolders() {
        // The seed is fixed, so the same 4096 bytes come back on every run.
        val data = Random(1).nextBytes(4096)
        // Three entries: a folder entry floors/, the empty file floors/11.json, and maps/12.bin,
        // which holds the data and has no folder entry.
        val zip = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { for (name in listOf("floors/", "floors/11.json", "maps/12.bin")) { it.putNextEntry(ZipEntry(name)); if (name.startsWith("maps")) it.write(data) } }
        }.toByteArray()
        // Calls the download callback's onSuccess with the bytes directly, with no network. The
        // handler gets the path of the unpacked model folder.
        val model = File(fetch<String> { ModelDownloadCallback(SdkState.buildingLoader, "1", it).onSuccess(zip) })
        assertTrue(data.contentEquals(File(model, "maps/12.bin").readBytes()))
        val dir = Files.createTempDirectory("unzip").toFile()
        // Writes the bytes to m.zip and unzips them into m, returning the listed files.
        val unzip = { bytes: ByteArray -> ZipUtils.unzipAndListFiles(File(dir, "m.zip").apply { writeBytes(bytes) }.path, "$dir/m") }
        // Only files are listed, as absolute paths in entry order: the floors/ folder entry does
        // not appear.
        assertEquals(listOf("floors/11.json", "maps/12.bin").map { File(dir, "m/$it").absolutePath }, unzip(zip))
        // The first half of the archive gives null instead of a partial list.
        assertNull(unzip(zip.copyOf(zip.size / 2)))
    }

    @Test
    fun invalidateCacheDropsTheFilesAndTheStoredPois() {
        // Fills the cache with the graph and the POIs so that the invalidation has something to
        // drop.
        fetch<BuildingModel> { manager.fetchPathGraph("1", options(), it) }
        fetch<Collection<Poi>> { manager.fetchBuildingIndoorPois("1", null, options(), it) }
        // Waits for the cache writes to finish, so none of them can land after the invalidation.
        awaitCacheWrites()
        manager.invalidateCache()
        // POIs are removed asynchronously, so the test polls until the store is empty.
        sdk.awaitUntil { sdk.storedPois().isEmpty() }
        sdk.server.stop()
        // With the server down and CACHE_FIRST, the graph can no longer come from the cache, so
        // the call ends in the network error.
        assertEquals(ErrorFactory.NETWORK, failure<BuildingModel> { manager.fetchPathGraph("1", options(CacheStrategy.CACHE_FIRST), it) })
    }
}
