/*
 * Keeps one navigation at a time in three fields that must agree: routeProgressTracker and
 * navigationState are set only by start, and running says whether a navigation is live. The usual
 * path is requestNavigationUpdates, then the directions callback, then start, then
 * updateWithLocation for each location, then ListenerDispatcher. An external navigation sets
 * running with no tracker, so locations are ignored until it ends. Every method that touches these
 * fields holds the instance's monitor.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.ZaltarenSdk
import es.zaltaren.sdk.directions.DirectionsRequest
import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.internal.ZaltarenUtils.notifyOnCancellation
import es.zaltaren.sdk.internal.ZaltarenUtils.notifyOnDestinationReached
import es.zaltaren.sdk.internal.ZaltarenUtils.notifyOnProgress
import es.zaltaren.sdk.internal.ZaltarenUtils.notifyOnStart
import es.zaltaren.sdk.internal.ZaltarenUtils.notifyOnUserOutsideRoute
import es.zaltaren.sdk.model.directions.Route
import es.zaltaren.sdk.model.location.Location
import es.zaltaren.sdk.model.navigation.NavigationProgress
import es.zaltaren.sdk.navigation.ExternalNavigation
import es.zaltaren.sdk.navigation.NavigationListener
import es.zaltaren.sdk.navigation.NavigationManager
import es.zaltaren.sdk.navigation.NavigationRequest
import es.zaltaren.sdk.utils.Handler
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Computes a navigation's route with the directions manager, then follows it location by location
 * with a RouteProgressTracker and tells the listeners. While it runs, a NavigationTracker hands it
 * the location manager's locations. A navigation that the map page runs is only mirrored: its
 * state, and its end, reach the listeners.
 */
internal class NavigationManagerImpl : NavigationManager {

    /**
     * A copy-on-write set, so listeners can be added or removed without the lock, even while
     * notifications iterate, and a listener added twice is told once.
     */
    private val listeners = CopyOnWriteArraySet<NavigationListener>()
    private val locationTracker = ZaltarenUtils.createNavigationTracker()
    private var routeProgressTracker: RouteProgressTracker? = null
    private var navigationState: NavigationState? = null
    /**
     * Can be true while routeProgressTracker is null: that is the state of a navigation that the
     * map page runs.
     */
    private var running = false

    override fun requestNavigationUpdates(
        navigationRequest: NavigationRequest,
        directionsRequest: DirectionsRequest,
        handler: Handler<in Route>
    ) {
        ZaltarenSdk.directionsManager().requestDirections(directionsRequest, object : Handler<Route> {
            override fun onSuccess(route: Route) {
                // The navigation starts before the caller's handler sees the route, so listeners
                // get onStart first; a directions failure starts nothing.
                start(NavigationRequest.Builder(navigationRequest).route(route).build())
                handler.onSuccess(route)
            }

            override fun onFailure(error: Error) = handler.onFailure(error)
        })
    }

    @Synchronized
    private fun start(request: NavigationRequest) {
        // Ends any previous navigation without telling its listeners of a cancellation, so a new
        // request silently replaces the old one.
        stop()
        routeProgressTracker = RouteProgressTracker(request)
        navigationState = NavigationState(System.currentTimeMillis())
        running = true
        ZaltarenSdk.locationManager().addLocationListener(locationTracker)
        listeners.notifyOnStart(request.route)
    }

    @Synchronized
    private fun stop() {
        // The location listener was only added by start, which also sets the tracker, so a
        // mirrored navigation has nothing to remove.
        if (routeProgressTracker != null) {
            ZaltarenSdk.locationManager().removeLocationListener(locationTracker)
        }
        routeProgressTracker = null
        running = false
    }

    @Synchronized
    override fun updateWithLocation(location: Location) {
        val tracker = routeProgressTracker
        // When the page runs the navigation, running is true but there is no tracker, so the
        // location is dropped.
        if (running && tracker != null) {
            tracker.onLocationUpdate(navigationState, location, ListenerDispatcher(tracker.request.route))
        }
    }

    @Synchronized
    override fun updateNavigationState(externalNavigation: ExternalNavigation) {
        when (externalNavigation.messageType) {
            ExternalNavigation.MessageType.NAVIGATION_STARTED -> {
                // The page follows its own route: nothing is tracked here while it runs.
                stop()
                // Set after stop clears it, so isRunning reports the mirrored navigation and
                // removeUpdates can still cancel it.
                running = true
            }
            ExternalNavigation.MessageType.NAVIGATION_UPDATED -> running = true
            ExternalNavigation.MessageType.OUTSIDE_ROUTE -> listeners.notifyOnUserOutsideRoute()
            ExternalNavigation.MessageType.DESTINATION_REACHED -> {
                stop()
                listeners.notifyOnDestinationReached()
            }
            ExternalNavigation.MessageType.NAVIGATION_CANCELLED -> {
                stop()
                listeners.notifyOnCancellation()
            }
        }
    }

    @Synchronized
    override fun removeUpdates() {
        // With nothing running, no cancellation is told, so repeated calls notify at most once.
        if (!running) {
            return
        }
        stop()
        listeners.notifyOnCancellation()
    }

    @Synchronized
    override fun isRunning(): Boolean = running

    override fun addNavigationListener(listener: NavigationListener) {
        listeners.add(listener)
    }

    override fun removeNavigationListener(listener: NavigationListener) {
        listeners.remove(listener)
    }

    /**
     * Hands what the tracker finds for one location to every listener, in both forms; arrival
     * ends the navigation.
     */
    private inner class ListenerDispatcher(private val route: Route) : NavigationListener {

        /**
         * The one-argument callbacks forward to the two-argument ones with the route this
         * dispatcher was built with.
         */
        override fun onProgress(progress: NavigationProgress) = onProgress(progress, route)

        override fun onProgress(progress: NavigationProgress, route: Route) {
            listeners.notifyOnProgress(progress)
            listeners.notifyOnProgress(progress, route)
        }

        override fun onDestinationReached() = onDestinationReached(route)

        override fun onDestinationReached(route: Route) {
            // Reached from updateWithLocation, which already holds the monitor; the JVM monitor is
            // reentrant, so stop runs on the same thread without blocking.
            stop()
            listeners.notifyOnDestinationReached()
            listeners.notifyOnDestinationReached(route)
        }

        override fun onCancellation() {
            listeners.notifyOnCancellation()
        }

        override fun onUserOutsideRoute() {
            listeners.notifyOnUserOutsideRoute()
        }
    }
}
