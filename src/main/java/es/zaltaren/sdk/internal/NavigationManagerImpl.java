package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.directions.DirectionsRequest;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.model.directions.Route;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.model.navigation.NavigationProgress;
import es.zaltaren.sdk.navigation.ExternalNavigation;
import es.zaltaren.sdk.navigation.NavigationListener;
import es.zaltaren.sdk.navigation.NavigationManager;
import es.zaltaren.sdk.navigation.NavigationRequest;
import es.zaltaren.sdk.utils.Handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Computes a navigation's route with the directions manager, then follows it location by location
 * with a RouteProgressTracker and tells the listeners. While it runs, a NavigationTracker hands it
 * the location manager's locations. A navigation that the map page runs is only mirrored: its
 * state, and its end, reach the listeners.
 */
public class NavigationManagerImpl implements NavigationManager {

    private final List<NavigationListener> listeners = new CopyOnWriteArrayList<>();
    private final NavigationTracker locationTracker = new NavigationTracker();
    private RouteProgressTracker routeProgressTracker;
    private NavigationState navigationState;
    private boolean running;

    @Override
    public void requestNavigationUpdates(final NavigationRequest navigationRequest,
                                         DirectionsRequest directionsRequest,
                                         final Handler<? super Route> handler) {
        ZaltarenSdk.directionsManager().requestDirections(directionsRequest, new Handler<Route>() {
            @Override
            public void onSuccess(Route route) {
                start(new NavigationRequest.Builder(navigationRequest).route(route).build());
                handler.onSuccess(route);
            }

            @Override
            public void onFailure(Error error) {
                handler.onFailure(error);
            }
        });
    }

    private synchronized void start(NavigationRequest request) {
        stop();
        routeProgressTracker = new RouteProgressTracker(request);
        navigationState = new NavigationState(System.currentTimeMillis());
        running = true;
        ZaltarenSdk.locationManager().addLocationListener(locationTracker);
        for (NavigationListener listener : listeners) {
            listener.onStart(request.getRoute());
        }
    }

    private synchronized void stop() {
        if (routeProgressTracker != null) {
            ZaltarenSdk.locationManager().removeLocationListener(locationTracker);
        }
        routeProgressTracker = null;
        running = false;
    }

    @Override
    public synchronized void updateWithLocation(Location location) {
        if (running && routeProgressTracker != null) {
            routeProgressTracker.onLocationUpdate(navigationState, location,
                    new ListenerDispatcher(routeProgressTracker.request.getRoute()));
        }
    }

    @Override
    public synchronized void updateNavigationState(ExternalNavigation externalNavigation) {
        switch (externalNavigation.getMessageType()) {
            case NAVIGATION_STARTED:
                // The page follows its own route: nothing is tracked here while it runs.
                stop();
                running = true;
                break;
            case NAVIGATION_UPDATED:
                running = true;
                break;
            case OUTSIDE_ROUTE:
                for (NavigationListener listener : listeners) {
                    listener.onUserOutsideRoute();
                }
                break;
            case DESTINATION_REACHED:
                stop();
                for (NavigationListener listener : listeners) {
                    listener.onDestinationReached();
                }
                break;
            case NAVIGATION_CANCELLED:
                stop();
                for (NavigationListener listener : listeners) {
                    listener.onCancellation();
                }
                break;
        }
    }

    @Override
    public synchronized void removeUpdates() {
        if (!running) {
            return;
        }
        stop();
        for (NavigationListener listener : listeners) {
            listener.onCancellation();
        }
    }

    @Override
    public synchronized boolean isRunning() {
        return running;
    }

    @Override
    public void addNavigationListener(NavigationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeNavigationListener(NavigationListener listener) {
        listeners.remove(listener);
    }

    /**
     * Hands what the tracker finds for one location to every listener, in both forms; arrival
     * ends the navigation.
     */
    private class ListenerDispatcher implements NavigationListener {

        private final Route route;

        ListenerDispatcher(Route route) {
            this.route = route;
        }

        @Override
        public void onProgress(NavigationProgress progress) {
            onProgress(progress, route);
        }

        @Override
        public void onProgress(NavigationProgress progress, Route route) {
            for (NavigationListener listener : listeners) {
                listener.onProgress(progress);
                listener.onProgress(progress, route);
            }
        }

        @Override
        public void onDestinationReached() {
            onDestinationReached(route);
        }

        @Override
        public void onDestinationReached(Route route) {
            stop();
            for (NavigationListener listener : listeners) {
                listener.onDestinationReached();
                listener.onDestinationReached(route);
            }
        }

        @Override
        public void onCancellation() {
            for (NavigationListener listener : listeners) {
                listener.onCancellation();
            }
        }

        @Override
        public void onUserOutsideRoute() {
            for (NavigationListener listener : listeners) {
                listener.onUserOutsideRoute();
            }
        }
    }
}
