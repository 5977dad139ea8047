package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.model.navigation.NavigationProgress;
import es.zaltaren.sdk.navigation.NavigationListener;
import es.zaltaren.sdk.navigation.NavigationRequest;

/**
 * Follows the route of a NavigationRequest: each location is placed on the route's graph, no
 * farther than the request's outside-route threshold.
 */
public abstract class BaseNavigator {

    public final NavigationRequest request;
    public final RouteTracker routeTracker;
    public NavigationProgress lastProgress;

    public BaseNavigator(NavigationRequest request) {
        this.request = request;
        this.routeTracker = new RouteTracker(request.getRoute(), request.getOutsideRouteThreshold());
    }

    public abstract void onLocationUpdate(NavigationState navigationState, Location location,
                                          NavigationListener navigationListener);
}
