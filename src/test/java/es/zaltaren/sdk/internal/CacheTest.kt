/*
 * Checks each cache strategy of the fetches by changing what the server answers between calls.
 * serve writes building 1's path graph with a version number, and version reads that number back
 * from the fetched graph. The tests also show when a failed request falls back to the cache, for
 * the path graph and for an image. Finally, clearing one building's cache leaves another's in
 * place.
 */
package es.zaltaren.sdk.internal

import android.graphics.Bitmap
import es.zaltaren.sdk.SdkRule
import es.zaltaren.sdk.ZaltarenSdk
import es.zaltaren.sdk.awaitCacheWrites
import es.zaltaren.sdk.cacheStrategy
import es.zaltaren.sdk.configuration.network.NetworkOptions.CacheStrategy
import es.zaltaren.sdk.configuration.network.NetworkOptions.CacheStrategy.CACHE_FIRST
import es.zaltaren.sdk.configuration.network.NetworkOptions.CacheStrategy.IGNORE_CACHE
import es.zaltaren.sdk.configuration.network.NetworkOptions.CacheStrategy.SERVER_FIRST
import es.zaltaren.sdk.configuration.network.NetworkOptions.CacheStrategy.TIMED_CACHE
import es.zaltaren.sdk.model.URL
import es.zaltaren.sdk.sdkError
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The cache strategies of the fetches (JSON files, and images for CachedFetch), and clearing one building. */
@RunWith(RobolectricTestRunner::class)
class CacheTest {
    @get:Rule
    val sdk = SdkRule()
    private val manager get() = ZaltarenSdk.communicationManager()

    private fun graph(strategy: CacheStrategy, building: String = "1") =
        sdk.result<BuildingModel> { manager.fetchPathGraph(building, cacheStrategy(strategy), it) }

    /**
     * Reads the single digit after "version": in the graph text, which is enough for versions 1 to
     * 4.
     */
    private fun version(strategy: CacheStrategy) = Regex("\"version\":(\\d)").find(graph(strategy).getOrThrow().graph)!!.groupValues[1].toInt()

    /** What the server answers for building 1's path graph from now on. */
    private fun serve(version: Int) {
        // Pending cache writes finish first, so the previous answer is stored in the cache before
        // the server's file changes.
        awaitCacheWrites()
        File(sdk.uploads, "buildings/1/paths.json").apply { parentFile!!.mkdirs() }
            .writeText("""{"nodes":[],"links":[],"version":$version}""")
    }

    @Test
    fun eachStrategyReadsTheCacheByItsRule() {
        serve(1)
        assertEquals(1, version(TIMED_CACHE))
        serve(2)
        assertEquals(1, version(TIMED_CACHE)) // fresh cache served
        assertEquals(2, version(SERVER_FIRST))
        serve(3)
        assertEquals(3, version(IGNORE_CACHE))
        serve(4)
        // A max age of 0 makes every cached entry stale, which separates CACHE_FIRST from
        // TIMED_CACHE.
        ZaltarenSdk.configuration().cacheMaxAge = 0
        assertEquals(3, version(CACHE_FIRST)) // stale, still served
        assertEquals(4, version(TIMED_CACHE)) // stale, refetched
    }

    @Test
    fun aServerFailureFallsBackToTheCacheButAClientErrorDoesNot() {
        val map = URL("${sdk.url}/api/v1/images/floor_11.png")
        val image = { sdk.result<Bitmap> { manager.fetchBuildingImage("1", map, cacheStrategy(SERVER_FIRST), it) } }
        val cached = graph(SERVER_FIRST).getOrThrow().graph
        image().getOrThrow()
        awaitCacheWrites()
        ZaltarenSdk.setApiKey(SdkRule.EMAIL, "revoked")
        // With a revoked key both requests get 401, and that client error is passed on instead of
        // the cached copy.
        assertEquals(listOf(401, 401), listOf(graph(SERVER_FIRST).sdkError.code, image().sdkError.code))
        sdk.server.stop()
        // With the server down, SERVER_FIRST falls back to the graph cached earlier, and the image
        // is served from its cache.
        assertEquals(cached, graph(SERVER_FIRST).getOrThrow().graph)
        assertTrue(image().isSuccess)
        // IGNORE_CACHE does not read the cache here, so the network failure is reported.
        assertEquals(ErrorFactory.NETWORK, graph(IGNORE_CACHE).sdkError.code)
    }

    @Test
    fun clearingABuildingLeavesTheOthers() {
        graph(TIMED_CACHE, "1").getOrThrow()
        graph(TIMED_CACHE, "2").getOrThrow()
        awaitCacheWrites()
        SdkState.cache.clearBuilding("1")
        sdk.server.stop()
        // Building 1's cache was cleared and the server is down, so its fetch fails with a network
        // error while building 2 is still served from the cache.
        assertEquals(ErrorFactory.NETWORK, graph(TIMED_CACHE, "1").sdkError.code)
        assertTrue(graph(TIMED_CACHE, "2").isSuccess)
    }
}
