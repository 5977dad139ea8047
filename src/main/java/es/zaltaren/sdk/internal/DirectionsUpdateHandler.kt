/*
 * Reports the outcome of a route update to the map view as a message. On success it posts a
 * "directions.update" payload built from the route plus the ids given at construction. On failure
 * it posts the error code with the route id and accessibility mode.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.directions.DirectionsRequest
import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.model.directions.Route
import es.zaltaren.sdk.utils.Handler

internal class DirectionsUpdateHandler(private val router: MapViewControllerHolder, private val routeIdentifier: String,
                                       private val originIdentifier: String, private val destinationIdentifier: String,
                                       private val request: DirectionsRequest
) : Handler<Route?> {
    override fun onSuccess(result: Route?) {
        val route = result as Route
        router.mapViewControllerImpl.messageSender.postPayload("directions.update",
                route.toMap()
                        .apply {
                            put("identifier", routeIdentifier)
                            // On success the mode comes from the route's own request, while on
                            // failure it comes from the request given to the constructor.
                            put("type", route.request.accessibilityMode.name)
                            put("originIdentifier", originIdentifier)
                            put("destinationIdentifier", destinationIdentifier)
                        }
        )
    }

    override fun onFailure(error: Error) {
        router.mapViewControllerImpl.messageSender.postDirectionsUpdate(error.code,
                routeIdentifier, request.accessibilityMode.name)

    }
}
