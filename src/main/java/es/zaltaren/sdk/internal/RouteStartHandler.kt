/*
 * Handles the result of starting a route for the web map view. On success it posts the route as a
 * navigation.start message. On failure it posts a directions update carrying the error code and
 * unregisters the navigation listener.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.ZaltarenSdk
import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.model.directions.Route
import es.zaltaren.sdk.utils.Handler

internal class RouteStartHandler(private val navigationController: NavigationWebListener) :
    Handler<Any> {
    override fun onSuccess(result: Any) {
        val route = result as Route
        val mapViewController = navigationController.mapViewController
        val messageSender = mapViewController.messageSender
        // Adds the request's accessibility mode, as its enum constant name, under "type" in the
        // route's map.
        val payload = route.toMap().apply {
            put("type", route.getRequest().accessibilityMode.name)
        }
        messageSender.postPayload("navigation.start", payload)
    }

    override fun onFailure(error: Error) {
        val mapViewController = navigationController.mapViewController
        mapViewController.messageSender.postDirectionsUpdate(error.code, null, null)
        // Removes the listener so no navigation events reach the map after a failed start.
        ZaltarenSdk.navigationManager().removeNavigationListener(navigationController)
    }
}
