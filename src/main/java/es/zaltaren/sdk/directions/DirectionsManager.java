package es.zaltaren.sdk.directions;

import es.zaltaren.sdk.model.directions.Route;
import es.zaltaren.sdk.utils.Handler;

public interface DirectionsManager {

    /**
     * Computes the route asked for; the result or the error reaches the handler on the main thread.
     *
     * @return false when the request is invalid (the handler gets error 3031)
     */
    boolean requestDirections(DirectionsRequest request, Handler<Route> handler);
}
