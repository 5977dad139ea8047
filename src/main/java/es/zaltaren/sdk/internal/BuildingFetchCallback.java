/*
 * Handles the result of a building list fetch for one directions request. It picks the building
 * whose identifier matches the wanted one and asks the manager's repository for that building's
 * path graph, handing the graph result on to a RouteGraphHandler. On failure it posts a
 * building-info route error to the caller's handler, but only when reportFailures is set.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.directions.DirectionsRequest;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.utils.Handler;

import java.util.List;

/** @noinspection rawtypes*/
public class BuildingFetchCallback implements Handler {

    public final DirectionsRequest directionsRequest;
    public final String buildingIdentifier;
    public final FetchOptions fetchOptions;
    public final boolean reportFailures;
    /**
     * Supplies the repository used for the graph fetch and the postFailure call used for errors.
     */
    public final DirectionsManagerImpl directionsManager;
    public final Handler callback;

    public BuildingFetchCallback(DirectionsManagerImpl directionsManager,
                          String buildingIdentifier,
                          FetchOptions fetchOptions,
                          boolean reportFailures,
                          DirectionsRequest directionsRequest,
                                  Handler callback) {
        this.directionsManager = directionsManager;
        this.buildingIdentifier = buildingIdentifier;
        this.fetchOptions = fetchOptions;
        this.reportFailures = reportFailures;
        this.directionsRequest = directionsRequest;
        this.callback = callback;
    }

    @Override public void onSuccess(Object object) {

        // The raw cast only checks that the payload is a List, so an element of another type fails
        // later, inside the loop.
        List<Building> buildings = (List)object;
        Building building = null;
        // The first exact, case-sensitive identifier match wins, and later duplicates are ignored.
        for (Building b : buildings) {
            if (b.getIdentifier().equals(buildingIdentifier)) {
                building = b;
                break;
            }
        }
        // With no matching building the flow ends here: no graph fetch runs and the callback hears
        // nothing.
        if (building == null){
            return;
        }

        RouteGraphHandler graphHandler = new RouteGraphHandler(this, building);
        // The graph result goes through ForwardingHandler into a RouteGraphHandler that holds
        // this callback and the matched building.
        ForwardingHandler handler = new ForwardingHandler(this.directionsManager.repository, graphHandler);
        String buildingId = building.getIdentifier();
        this.directionsManager.repository.fetchPathGraph(buildingId, fetchOptions, handler);
    }

    @Override public void onFailure(Error error) {
        // When reportFailures is false, the error is dropped without reaching the callback.
        if (reportFailures) {
            directionsManager.postFailure(callback, RouteErrors.buildingInfoError(error));
        }
    }
}
