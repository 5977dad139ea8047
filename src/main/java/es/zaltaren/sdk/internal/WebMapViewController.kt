/*
 * Drives the web map from the native side by posting named messages through a WebViewMessenger.
 * Construction registers a MapLocationForwarder with this controller. Location status and errors
 * share one message name and are remembered in the last-status fields, while navigation and
 * position updates are posted as they come.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.directions.DirectionsRequest
import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.location.LocationStatus
import es.zaltaren.sdk.model.location.Location
import es.zaltaren.sdk.wayfinding.MapView
import es.zaltaren.sdk.wayfinding.DirectionsOptions
import es.zaltaren.sdk.wayfinding.MapViewController

import org.json.JSONObject

internal class WebMapViewController(
    internal val mapView: MapView,
    internal val messageSender: WebViewMessenger
) : MapViewController {

    /**
     * Status and error are kept apart: sending one leaves the other unchanged.
     */
    internal var lastLocationStatus: LocationStatus? = null
    internal var lastError: Error? = null

    init {
        MapLocationForwarder(this).registerLocationListener()
    }

    internal fun sendErrorStatus(error: Error) {
        messageSender.postPayload("location.update_status", mapOf("status" to error.code))
        lastError = error
    }

    internal fun sendLocationStatus(status: LocationStatus) {
        messageSender.postPayload("location.update_status", mapOf("status" to status.name))
        lastLocationStatus = status
    }

    override fun navigateToPoi(identifier: String) {
        navigateToPoi(identifier, null)
    }

    override fun navigateToPoi(identifier: String, mode: DirectionsRequest.AccessibilityMode?) {
        // Only numeric identifiers are sent: "42" with a mode posts navigationTo 42 plus the mode
        // name as type, while a non-numeric identifier posts nothing.
        identifier.toIntOrNull()?.apply {
            val payload = mutableMapOf<String, Any>("navigationTo" to this)
            mode?.let { payload["type"] = it.name }
            messageSender.postPayload("navigation.start", payload)
        }
    }

    override fun setCurrentLocation(location: Location) {
        val locationString = JSONObject(location.toMap()).toString()
        messageSender.postMessage("location.update", locationString)
    }

    override fun setDirectionsOptions(directionsOptions: DirectionsOptions) {
        throw NullPointerException()
    }
}
