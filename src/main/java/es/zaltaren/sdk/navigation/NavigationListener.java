package es.zaltaren.sdk.navigation;

import es.zaltaren.sdk.model.directions.Route;
import es.zaltaren.sdk.model.navigation.NavigationProgress;

/**
 * Follows a navigation: its start, the progress along the route, and how it ends.
 */
public interface NavigationListener {

    default void onStart(Route route) {
    }

    default void onProgress(NavigationProgress progress) {
    }

    void onProgress(NavigationProgress progress, Route route);

    void onDestinationReached(Route route);

    void onDestinationReached();

    void onCancellation();

    void onUserOutsideRoute();
}
