/*
 * Exercises the messages between the map page and the SDK through the WebView inside a MapView.
 * pageSends calls the registered JavaScript interface's postMessage by reflection with a JSON
 * text, as the page's script would. pageGot parses the last script the WebView ran back into a
 * message type and payload, and awaitPageGets polls until that type appears. FROM and TO give a
 * route in building 1 from (6,10) on floor 11 to (30,5) on floor 12. The tests cover directions,
 * locations, navigation asked for by the page, navigation run by the page, the ready replay and
 * the bridge thread.
 */
package es.zaltaren.sdk.wayfinding

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import es.zaltaren.sdk.SdkRule
import es.zaltaren.sdk.ZaltarenSdk
import es.zaltaren.sdk.internal.NavigationTest.Companion.location
import es.zaltaren.sdk.location.LocationListener
import es.zaltaren.sdk.location.LocationStatus
import es.zaltaren.sdk.model.directions.Route
import es.zaltaren.sdk.model.navigation.NavigationProgress
import es.zaltaren.sdk.navigation.NavigationListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

/**
 * The map page and the SDK talking through the MapView's WebView (Robolectric's keeps the last
 * script it ran): the page's messages go to the JavaScript interface, the SDK's come back as
 * window.postMessage({type, payload}) calls.
 */
@RunWith(RobolectricTestRunner::class)
class MapViewTest {
    @get:Rule val sdk = SdkRule()

    /**
     * Created on first use: the MapView is built on the app context and its first child is taken
     * as the WebView. A test that touches this property is what creates the map view.
     */
    private val webView by lazy { MapView(sdk.app).getChildAt(0) as WebView }

    /** The page sends a message, as its script calls Android.postMessage(text). */
    private fun pageSends(type: String, payload: String) {
        val bridge = shadowOf(webView).getJavascriptInterface(MapView.JAVASCRIPT_INTERFACE)
        // Only the method name is known here, so it is called by reflection. The payload is
        // spliced in as raw JSON text, so callers pass valid JSON.
        bridge.javaClass.getMethod("postMessage", String::class.java).invoke(bridge, """{"type":"$type","payload":$payload}""")
    }

    /** The type and payload of the last message the page got. */
    private fun pageGot(): Pair<String, JSONObject> {
        val script = shadowOf(webView).lastEvaluatedJavascript ?: ""
        // Matches window.postMessage({type: "...", payload: JSON.parse("...")}); both groups keep
        // their quotes as JSON string literals.
        val call = Regex("""window\.postMessage\(\{type: ("[^"]*"), payload: JSON\.parse\((".*")\)\}\)""").find(script)
            ?: return "" to JSONObject()
        // Each group is wrapped in a one-key object so that JSONObject unescapes the string
        // literal. The payload string is then parsed a second time as the payload object.
        return JSONObject("{\"t\":${call.groupValues[1]}}").getString("t") to
            JSONObject(JSONObject("{\"p\":${call.groupValues[2]}}").getString("p"))
    }

    private fun awaitPageGets(type: String): JSONObject {
        sdk.awaitUntil { pageGot().first == type }
        return pageGot().second
    }

    @Test
    fun directionsRequestedGivesDirectionsUpdateWithRoute() {
        pageSends("directions.requested", """{"directionsRequest":{"from":$FROM,"to":$TO},"identifier":"r1"}""")
        val update = awaitPageGets("directions.update")
        assertEquals("r1", update.getString("identifier"))
        // The route from FROM to TO comes back with four steps.
        assertEquals(4, update.getJSONArray("steps").length())
        assertEquals("CHOOSE_SHORTEST", update.getString("type"))
        // No route: the error code comes back instead.
        pageSends("directions.requested", """{"directionsRequest":{"from":$FROM,"to":$TO,"includedTags":["lift"]},"identifier":"r2"}""")
        // Requiring the lift tag leaves no route, and the update carries error 3041 with the
        // second request's identifier.
        sdk.awaitUntil { pageGot().second.optInt("error") == 3041 }
        assertEquals("r2", pageGot().second.getString("identifier"))
    }

    @Test
    fun locationReachesPageAsLocationUpdate() {
        webView // the map view, whose controller listens to the location manager
        (ZaltarenSdk.locationManager() as LocationListener).onLocationChanged(location(12.0, 10.0, "11"))
        val update = awaitPageGets("location.update")
        assertEquals("11", update.getString("floorIdentifier"))
    }

    /** A map view taken off its screen gets no locations, and gets them again once shown. */
    @Test
    fun closedMapViewGetsNoLocationsUntilShownAgain() {
        // The MapView is the WebView's parent. Putting it in an activity and then removing it
        // takes it off the screen.
        val mapView = webView.parent as MapView
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.setContentView(mapView)
        (mapView.parent as ViewGroup).removeView(mapView)
        (ZaltarenSdk.locationManager() as LocationListener).onLocationChanged(location(12.0, 10.0, "11"))
        shadowOf(Looper.getMainLooper()).idle()
        // An empty type means the WebView ran no postMessage call while the view was detached.
        assertEquals("", pageGot().first)
        // Setting it as content again shows it, and the next location reaches the page.
        activity.setContentView(mapView)
        (ZaltarenSdk.locationManager() as LocationListener).onLocationChanged(location(12.0, 10.0, "11"))
        awaitPageGets("location.update")
    }

    @Test
    fun navigationRequestedStartsNavigationAndItsProgressReachesPage() {
        pageSends("navigation.requested", """{"directionsRequest":{"from":$FROM,"to":$TO},
            "navigationRequest":{"indicationsInterval":0,"timeToFirstIndication":0}}""")
        assertEquals(4, awaitPageGets("navigation.start").getJSONArray("steps").length())
        assertTrue(ZaltarenSdk.navigationManager().isRunning)
        // The location goes straight to the navigation manager, and the progress it gives is
        // passed on to the page as a navigation.update of type PROGRESS.
        ZaltarenSdk.navigationManager().updateWithLocation(location(12.0, 10.0, "11"))
        val update = awaitPageGets("navigation.update")
        assertEquals("PROGRESS", update.getString("type"))
        // A stop sent by the page ends navigation at once, checked with no waiting.
        pageSends("navigation.stopped", "{}")
        assertFalse(ZaltarenSdk.navigationManager().isRunning)
    }

    @Test
    fun viewerNavigationIsMirroredIntoNavigationManager() {
        val events = mutableListOf<String>()
        ZaltarenSdk.navigationManager().addNavigationListener(object : NavigationListener {
            override fun onProgress(p: NavigationProgress, route: Route) {}
            override fun onDestinationReached(route: Route) {}
            override fun onDestinationReached() { events += "reached" }
            override fun onCancellation() { events += "cancelled" }
            override fun onUserOutsideRoute() { events += "outside" }
        })
        // Navigation run by the page is reflected in the navigation manager: started sets it
        // running, OUT_OF_ROUTE reports outside, and DESTINATION_REACHED ends it.
        pageSends("viewer.navigation.started", "{}")
        assertTrue(ZaltarenSdk.navigationManager().isRunning)
        pageSends("viewer.navigation.updated", """{"type":"OUT_OF_ROUTE"}""")
        pageSends("viewer.navigation.updated", """{"type":"DESTINATION_REACHED"}""")
        assertFalse(ZaltarenSdk.navigationManager().isRunning)
        // A second start followed by a stop gives the cancellation, which is seen once the main
        // looper is idled, since listeners are told there.
        pageSends("viewer.navigation.started", "{}")
        pageSends("viewer.navigation.stopped", "{}")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("outside", "reached", "cancelled"), events)
        assertFalse(ZaltarenSdk.navigationManager().isRunning)
    }

    /** A WebView calls the page's interface on its own thread; listeners are still told on the main thread. */
    @Test
    fun pageNavigationMessageFromBridgeThreadReachesListenerOnMainThread() {
        var toldOn: Thread? = null
        ZaltarenSdk.navigationManager().addNavigationListener(object : NavigationListener {
            override fun onProgress(p: NavigationProgress, route: Route) {}
            override fun onDestinationReached(route: Route) {}
            override fun onDestinationReached() {}
            override fun onCancellation() {}
            override fun onUserOutsideRoute() { toldOn = Thread.currentThread() }
        })
        webView // made on the main thread, as an app makes its views
        // The messages are sent from a separate thread that is joined before the thread the
        // listener ran on is checked.
        thread(name = "JavaBridge") {
            pageSends("viewer.navigation.started", "{}")
            pageSends("viewer.navigation.updated", """{"type":"OUT_OF_ROUTE"}""")
        }.join()
        sdk.awaitUntil { toldOn != null }
        assertSame(Looper.getMainLooper().thread, toldOn)
    }

    @Test
    fun mapReadyReplaysStatusAndHandsControllerThatNavigatesToPoi() {
        val mapView = webView.parent as MapView
        var controller: MapViewController? = null
        // The listener gets the controller only after the page says it is ready.
        mapView.setOnMapViewLoadListener { controller = it }
        (ZaltarenSdk.locationManager() as LocationListener).onStatusChanged(LocationStatus.STARTED)
        // The status is sent before the page is ready. After app.map_is_ready it is sent again,
        // and the assertion once the controller arrives checks that replay.
        assertEquals("STARTED", awaitPageGets("location.update_status").getString("status"))
        (ZaltarenSdk.locationManager() as LocationListener).onLocationChanged(location(12.0, 10.0, "11"))
        awaitPageGets("location.update")
        pageSends("app.map_is_ready", "{}")
        sdk.awaitUntil { controller != null }
        assertEquals("STARTED", pageGot().second.getString("status")) // replayed for the page now ready
        // navigateToPoi with "102" makes the page start navigation with navigationTo 102.
        controller!!.navigateToPoi("102")
        assertEquals(102, awaitPageGets("navigation.start").getInt("navigationTo"))
    }

    companion object {
        const val FROM = """{"buildingIdentifier":"1","floorIdentifier":"11","cartesianCoordinate":{"x":6,"y":10}}"""
        const val TO = """{"buildingIdentifier":"1","floorIdentifier":"12","cartesianCoordinate":{"x":30,"y":5}}"""
    }
}
