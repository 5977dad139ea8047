package es.zaltaren.sdk.navigation;

import es.zaltaren.sdk.directions.DirectionsRequest;
import es.zaltaren.sdk.model.directions.Route;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.utils.Handler;

/**
 * Guides the user along a route, position by position, and tells the listeners.
 */
public interface NavigationManager {

    /**
     * Computes the route of the directions request and starts following it; the handler gets the
     * route, or the error that prevented it.
     */
    void requestNavigationUpdates(NavigationRequest navigationRequest, DirectionsRequest directionsRequest,
                                  Handler<? super Route> handler);

    void updateWithLocation(Location location);

    /**
     * Mirrors a navigation that the map page runs.
     */
    void updateNavigationState(ExternalNavigation externalNavigation);

    void removeUpdates();

    boolean isRunning();

    void addNavigationListener(NavigationListener listener);

    void removeNavigationListener(NavigationListener listener);
}
