/*
 * Checks how remote configuration values reach a location request and the local store. stored
 * reads the values saved for the rule's account off the main thread, and fetched asks the building
 * loader for them; both return name-to-value maps. The first test passes a ConfigurationCallback
 * with an app request and reads the single merged request it gets back. The second fills the store
 * through a buildings fetch, then checks that later fetches return the stored values when the file
 * is unchanged, when the server is stopped and when there is no network.
 */
package es.zaltaren.sdk.internal

import android.net.ConnectivityManager
import es.zaltaren.sdk.SdkRule
import es.zaltaren.sdk.ZaltarenSdk
import es.zaltaren.sdk.location.LocationRequest
import es.zaltaren.sdk.offMainThread
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemoteConfigurationTest {
    @get:Rule
    val sdk = SdkRule()

    private fun stored(): Map<String, String> = offMainThread {
        SdkState.configurationStore().getConfiguration(SdkRule.EMAIL)?.values.orEmpty().associate { it.name to it.value }
    }

    private fun fetched() = sdk.result<List<RemoteConfigurationValue>> { SdkState.buildingLoader.fetchConfigurations(it) }
        .getOrThrow().associate { it.name to it.value }

    /** As PositioningLocationManager merges it: defaults, then the server's values, then the app's request. */
    @Test
    fun remoteValuesOverrideDefaultsAndTheAppRequestOverridesBoth() {
        // The callback appends here on whatever thread delivers it, and awaitUntil polls until an
        // entry appears.
        val merged = ArrayList<LocationRequest>()
        val request = LocationRequest.Builder().interval(3000).build()
        SdkState.buildingLoader.fetchConfigurations(
            ConfigurationCallback({ merged.add(it) }, request)
        )
        sdk.awaitUntil { merged.isNotEmpty() }
        val effective = merged.single()
        assertEquals(true, effective.useGps()) // remote "true" over the default false
        assertEquals(3000, effective.interval) // the app's 3000 over the remote and default 1000
        assertEquals(true, effective.useGyro()) // default, no remote value
    }

    @Test
    fun tokenFetchReloadsConfigurationStoredFor304UnreachableServerAndOffline() {
        // the server's configuration changed an hour ago (a fresh checkout dates the file now)
        File("stubs/backend/data/configuration.json").setLastModified(System.currentTimeMillis() - 3_600_000)
        // Turned on so that the buildings fetch also loads the remote configuration, which the
        // next two lines wait to see stored.
        ZaltarenSdk.configuration().isUseRemoteConfig = true
        sdk.result<Any> { ZaltarenSdk.communicationManager().fetchBuildings(NetworkOptionsHolder(), it) }
        sdk.awaitUntil { stored()["use_gps"] == "true" }
        // The stored value is changed by hand to "false" while the server's is "true", so each
        // later "false" can only have come from the store.
        offMainThread {
            SdkState.configurationStore().saveValues(RemoteConfigurationValue("use_gps", "false", SdkRule.EMAIL))
        }
        assertEquals("false", fetched()["use_gps"]) // 304: the stored values
        sdk.server.stop()
        assertEquals("false", fetched()["use_gps"])
        shadowOf(sdk.app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertEquals("false", fetched()["use_gps"]) // offline
    }
}
