/*
 * Connects location updates to navigation by feeding each new location to the navigation manager
 * while navigation runs. On a location error it detaches from the location manager and stops
 * navigation updates. It removes itself as a navigation listener when the destination is reached,
 * navigation is cancelled or the user leaves the route. The companion holds one optional shared
 * instance.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.ZaltarenSdk
import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.location.LocationListener
import es.zaltaren.sdk.location.LocationStatus
import es.zaltaren.sdk.model.directions.Route
import es.zaltaren.sdk.model.location.Location
import es.zaltaren.sdk.model.navigation.NavigationProgress
import es.zaltaren.sdk.navigation.NavigationListener

/**
 * Navigation tracker to update navigationManager with locations
 * */
class NavigationTracker : LocationListener, NavigationListener {

	override fun onLocationChanged(location: Location) {
		// Locations that arrive while navigation is not running are dropped.
		if (ZaltarenSdk.navigationManager().isRunning()) {
			ZaltarenSdk.navigationManager().updateWithLocation(location)
		}
	}

	override fun onStatusChanged(locationStatus: LocationStatus) {
	}

	/**
	 * Stops navigation updates too, since this listener will receive no further locations.
	 */
	override fun onError(error: Error) {
		ZaltarenSdk.locationManager().removeLocationListener(this)
		ZaltarenSdk.navigationManager().removeUpdates()
	}

	override fun onProgress(navigationProgress: NavigationProgress, route: Route) {
	}

	override fun onDestinationReached(route: Route) {
		ZaltarenSdk.navigationManager().removeNavigationListener(this)
	}

	/**
	 * Unlike the route overload, this one leaves the listener registered.
	 */
	override fun onDestinationReached() {
	}

	override fun onCancellation() {
		ZaltarenSdk.navigationManager().removeNavigationListener(this)
	}

	override fun onUserOutsideRoute() {
		ZaltarenSdk.navigationManager().removeNavigationListener(this)
	}

	companion object {
		var instance: NavigationTracker? = null
	}
}
