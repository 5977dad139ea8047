/*
 * Receives JSON messages posted by the web map through a JavaScript interface and turns them into
 * SDK calls. Each envelope carries a "type" string and an optional "payload" object. The payload
 * is first copied into nested Kotlin maps. The type then selects a branch: start or stop
 * navigation, forward navigation state computed by the viewer, request directions, or, when the
 * map reports it is ready, replay the stored status and error. Unknown types are ignored.
 */
package es.zaltaren.sdk.internal

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import es.zaltaren.sdk.ZaltarenSdk
import es.zaltaren.sdk.directions.DirectionsRequest
import es.zaltaren.sdk.navigation.ExternalNavigation
import es.zaltaren.sdk.navigation.NavigationRequest
import org.json.JSONObject
import java.util.Stack

internal class MapMessageBridge(private val mapViewController: WebMapViewController) {

    private companion object {
        fun runMapReadyActions(bridge: MapMessageBridge) {
            val controller = bridge.mapViewController
            controller.lastLocationStatus?.let {
                controller.sendLocationStatus(it)
                controller.lastLocationStatus = null
            }
            controller.lastError?.let {
                controller.sendErrorStatus(it)
                controller.lastError = null
            }
            controller.mapView.notifyMapViewLoad()
        }
    }

    /**
     * This is function is called from the web viewer
     * to send messages from the web to the native application.
     */
    @JavascriptInterface
    fun postMessage(
        envelopeStr: String?
    )
    {
        if(envelopeStr == null) return;
        handleMessage(envelopeStr)
    }

    private fun handleMessage(stringEnvelope: String) {
        val wrapper = JSONObject(stringEnvelope)
        // get throws JSONException when "type" is absent; optJSONObject returns null when
        // "payload" is missing or not an object, which leaves payloadMap empty.
        val messageType = wrapper.get("type") as String
        val messagePayload = wrapper.optJSONObject("payload")

        // Message payload object is converted to a map
        val payloadMap : MutableMap<String, Any?> = HashMap()
        if(messagePayload != null) {
            // Map fields "from root to tail"
            // 1) We add the JSON object root
            val stack = java.util.Stack<Any>()
            val pile = Stack<MutableMap<String, Any?>>()
            stack.push(messagePayload)
            pile.push(payloadMap)
            // 2) We iterate on the stack and populate the map
            while(stack.isNotEmpty()) {
                val curObject = stack.pop()
                val curMap = pile.pop()
                if (curObject is JSONObject) {
                    for (key in curObject.keys()) {
                        val value = curObject.get(key);
                        if (value is JSONObject) {
                            // We add nested objects it to the processing stack
                            stack.push(value)
                            // We create a new map for nested objects
                            // and add it to the processing stack
                            val childMap: MutableMap<String, Any?> = mutableMapOf()
                            pile.push(childMap)
                            curMap[key] = childMap
                        } else {
                            // If is not an object, we add to the map directly
                            curMap[key] = value
                        }
                    }
                }
            }
        }
        when(messageType) {
            // navigation.requested
            "navigation.requested" -> {
                // Initialize the navigation listener
                if (NavigationWebListener.instance == null) {
                    NavigationWebListener.instance = NavigationWebListener()
                }
                val listener  = NavigationWebListener.instance!!
                listener.mapViewController = mapViewController
                // Route request parameters
                val directionsRequestMap: Map<String, Any?> = payloadMap["directionsRequest"] as Map<String, Any?>
                var directionsRequest = DirectionsRequest.fromMap(directionsRequestMap)
                // toString on an absent key gives the string "null", so a missing
                // destinationCategory never equals "POI".
                val destinationIdentifier = payloadMap["destinationIdentifier"].toString()
                val destinationCategory = payloadMap["destinationCategory"].toString()
                // A poiToIdentifier already in the request is kept; otherwise a POI destination
                // becomes the route target through the builder.
                if(!directionsRequestMap.containsKey("poiToIdentifier")
                    && destinationCategory == "POI") {
                    directionsRequest = DirectionsRequest.Builder(directionsRequest).to(destinationIdentifier).build()
                }
                // Navigation request parameters
                val navigationRequestMap : Map<String, Any?> = payloadMap["navigationRequest"] as Map<String, Any?>
                val navigationRequest = NavigationRequest.fromMap(navigationRequestMap)
                // Request updates
                ZaltarenSdk.navigationManager().addNavigationListener(listener)
                ZaltarenSdk.navigationManager().requestNavigationUpdates(
                    navigationRequest,
                    directionsRequest,
                    RouteStartHandler(listener)
                )
            }
            // navigation.stopped
            "navigation.stopped" -> {
                // The shared listener is created if absent but not registered here; removeUpdates
                // runs in both cases.
                if (NavigationWebListener.instance == null) {
                    NavigationWebListener.instance = NavigationWebListener();
                }
                ZaltarenSdk.navigationManager().removeUpdates();
            }
            // viewer.navigation.started
            "viewer.navigation.started" -> {
                // Initialize the navigation listener
                if (NavigationTracker.instance == null) {
                    NavigationTracker.instance = NavigationTracker()
                }
                val updateListener  = NavigationTracker.instance!!
                ZaltarenSdk.navigationManager().addNavigationListener(updateListener)
                // Navigation update
                val update = ExternalNavigation(
                    ExternalNavigation.MessageType.NAVIGATION_STARTED,
                    payloadMap
                )
                ZaltarenSdk.navigationManager().updateNavigationState(update)
            }
            // viewer.navigation.stopped
            "viewer.navigation.stopped" -> {
                if (NavigationTracker.instance == null) {
                    NavigationTracker.instance = NavigationTracker()
                }
                val update = ExternalNavigation(
                    ExternalNavigation.MessageType.NAVIGATION_CANCELLED,
                    payloadMap
                )
                ZaltarenSdk.navigationManager().updateNavigationState(update)
            }
            // viewer.navigation.updated
            "viewer.navigation.updated" -> {
                // Navigation tracker initialization
                if (NavigationTracker.instance == null) {
                    NavigationTracker.instance = NavigationTracker()
                }
                // This is the payload's own "type" field, not the envelope type; values other than
                // the three below are ignored.
                when (payloadMap["type"]) {
                    "PROGRESS" -> {
                        val update = ExternalNavigation(
                            ExternalNavigation.MessageType.NAVIGATION_UPDATED,
                            payloadMap
                        )
                        ZaltarenSdk.navigationManager().updateNavigationState(update)
                    }
                    "OUT_OF_ROUTE" -> {
                        val update = ExternalNavigation(
                            ExternalNavigation.MessageType.OUTSIDE_ROUTE,
                            payloadMap
                        )
                        ZaltarenSdk.navigationManager().updateNavigationState(update)
                    }
                    "DESTINATION_REACHED" -> {
                        val update = ExternalNavigation(
                            ExternalNavigation.MessageType.DESTINATION_REACHED,
                            payloadMap
                        )
                        ZaltarenSdk.navigationManager().updateNavigationState(update)
                    }
                }
            }
            // directions.requested
            "directions.requested" -> {
                val controllerHolder = MapViewControllerHolder(mapViewController)

                // Route request parameters
                val directionsRequestMap: Map<String, Any?> =
                    payloadMap["directionsRequest"] as Map<String, Any?>

                var directionsRequest = DirectionsRequest.fromMap(directionsRequestMap)
                // A missing identifier becomes an empty string, while a missing originIdentifier
                // becomes the string "null".
                val id = payloadMap["identifier"]?.toString() ?: ""
                val origin = payloadMap["originIdentifier"].toString()
                val destinationIdentifier = payloadMap["destinationIdentifier"].toString()
                val destinationCategory = payloadMap["destinationCategory"].toString()
                if(!directionsRequestMap.containsKey("poiToIdentifier")
                    && destinationCategory == "POI"){
                    directionsRequest = DirectionsRequest.Builder(directionsRequest)
                        .to(destinationIdentifier)
                        .build()
                }
                // The handler receives the request after any POI rewrite, along with the
                // identifiers read above.
                ZaltarenSdk.directionsManager().requestDirections(
                    directionsRequest,
                    DirectionsUpdateHandler(
                        controllerHolder,
                        id,
                        origin,
                        destinationIdentifier,
                        directionsRequest
                            )
                )
            }
            "app.map_is_ready" -> Handler(Looper.getMainLooper()).post { runMapReadyActions(this) }
            else -> return
        }
    }

}
