/*
 * Checks what ZaltarenSdk.init leaves after SdkRule's fresh start, and how a language change
 * clears cached data. The second test caches buildings and POIs, then stops the server so that
 * only the cache can answer. Syncing an unchanged language keeps both, while a different stored
 * language drops both.
 */
package es.zaltaren.sdk

import es.zaltaren.sdk.configuration.network.NetworkOptions.CacheStrategy
import es.zaltaren.sdk.internal.LanguageProvider
import es.zaltaren.sdk.internal.SdkState
import es.zaltaren.sdk.model.cartography.Building
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZaltarenSdkTest {

    @get:Rule
    val sdk = SdkRule()

    /**
     * The language last stored in the SDK's settings, or null when none was stored.
     */
    private val language get() = SdkState.languageSettings.let { it.preferences.getString(it.languageKey, null) }

    @Test
    fun initFillsTheStateOpensTheDatabaseAndStoresTheLanguage() {
        // Every static field of SdkState must be set after init, and the field name labels a
        // failure.
        for (field in SdkState::class.java.declaredFields) {
            field.isAccessible = true
            assertNotNull(field.name, field.get(null))
        }
        assertEquals("zaltaren-db-127.0.0.1.sqlite", SdkState.database.openHelper.databaseName)
        assertTrue(SdkState.database.openHelper.writableDatabase.isOpen)
        assertTrue(sdk.app.getDatabasePath("zaltaren-db-127.0.0.1.sqlite").isFile)
        assertEquals(LanguageProvider.getCurrentLanguage(), language)
    }

    @Test
    fun changedLanguageInvalidatesTheCommunicationCache() {
        val cacheFirst = cacheStrategy(CacheStrategy.CACHE_FIRST)
        val fetch = { sdk.result<List<Building>> { ZaltarenSdk.communicationManager().fetchBuildings(cacheFirst, it) } }
        assertEquals(2, fetch().getOrThrow().size)
        sdk.result<Any> { ZaltarenSdk.communicationManager().fetchBuildingIndoorPois("1", null, cacheFirst, it) }
        sdk.awaitUntil { sdk.storedPois().isNotEmpty() }
        // From here on, a fetch can succeed only from the cache.
        sdk.server.stop()

        SdkState.syncLanguage()
        assertEquals(2, fetch().getOrThrow().size)
        assertTrue(sdk.storedPois().isNotEmpty())

        // A stored language that differs from the current one makes syncLanguage overwrite it and
        // invalidate the cache. The cache-first fetch then fails, because the server is down.
        SdkState.languageSettings.let { it.preferences.edit().putString(it.languageKey, "xx-XX").commit() }
        SdkState.syncLanguage()
        assertEquals(LanguageProvider.getCurrentLanguage(), language)
        assertTrue(fetch().isFailure)
        sdk.awaitUntil { sdk.storedPois().isEmpty() } // the database's rows go too, in the background
    }
}
