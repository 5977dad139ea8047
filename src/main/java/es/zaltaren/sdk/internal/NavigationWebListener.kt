/*
 * Bridges location and navigation events to the web map. Location updates go to the navigation
 * manager only while navigation runs. Progress, arrival and out-of-route events become JSON
 * messages with a type field, posted through the messenger of mapViewController. Arrival and
 * errors unregister this listener.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.ZaltarenSdk
import es.zaltaren.sdk.location.LocationListener
import es.zaltaren.sdk.location.LocationStatus
import es.zaltaren.sdk.model.directions.Route
import es.zaltaren.sdk.model.location.Location
import es.zaltaren.sdk.model.navigation.NavigationProgress
import es.zaltaren.sdk.navigation.NavigationListener

import org.json.JSONObject

internal class NavigationWebListener : LocationListener, NavigationListener {

    /**
     * Must be set before any progress, arrival or out-of-route event, or reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mapViewController: WebMapViewController

    companion object {
        /**
         * JvmStatic exposes the shared instance as a static member to Java callers.
         */
        @JvmStatic
        var instance: NavigationWebListener? = null
    }

    override fun onStatusChanged(status: LocationStatus) {}

    override fun onLocationChanged(location: Location) {
        if (ZaltarenSdk.navigationManager().isRunning) {
            ZaltarenSdk.navigationManager().updateWithLocation(location)
        }
    }

    override fun onStart(route: Route) {
        NavigationListenerDefaults.onStart(this, route)
    }

    override fun onProgress(progress: NavigationProgress) {
        NavigationListenerDefaults.onProgress(this, progress)
    }

    override fun onProgress(progress: NavigationProgress, route: Route) {
        val payload = JSONObject(progress.toMap())
        // Set after copying the progress map, so it replaces any type key the map holds.
        payload.put("type", "PROGRESS")
        mapViewController.messageSender.postNavigationUpdate(payload.toString())
    }

    override fun onDestinationReached(route: Route) {
        val payload = JSONObject()
        payload.put("type", "DESTINATION_REACHED")
        mapViewController.messageSender.postNavigationUpdate(payload.toString())
        // Removing itself after posting stops later events for this finished route.
        ZaltarenSdk.navigationManager().removeNavigationListener(this)
    }

    override fun onDestinationReached() {}

    override fun onCancellation() {
        NavigationListenerDefaults.onCancellation(this)
    }

    override fun onUserOutsideRoute() {
        val payload = JSONObject()
        payload.put("type", "OUT_OF_ROUTE")
        mapViewController.messageSender.postNavigationUpdate(payload.toString())
    }

    override fun onError(error: es.zaltaren.sdk.error.Error) {
        ZaltarenSdk.locationManager().removeLocationListener(this)
        ZaltarenSdk.navigationManager().removeUpdates()
    }

}
