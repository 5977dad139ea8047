package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.directions.DirectionsRequest;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.utils.Handler;

/**
 * Receives the path graph of the building a BuildingFetchCallback matched. The directions manager
 * keeps the building and its graph for later requests from it; when the request wasn't answered
 * from them already (reportFailures), the route is computed now, or a failure is reported.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class RouteGraphHandler implements Handler {

    public final BuildingFetchCallback buildingFetchCallback;
    public final Building building;

    public RouteGraphHandler(BuildingFetchCallback buildingFetchCallback, Building building) {
        this.buildingFetchCallback = buildingFetchCallback;
        this.building = building;
    }

    @Override
    public void onSuccess(Object result) {
        BuildingModel buildingModel = (BuildingModel) result;
        DirectionsManagerImpl manager = buildingFetchCallback.directionsManager;
        manager.setBuilding(building);
        manager.setBuildingModel(buildingModel);
        if (!buildingFetchCallback.reportFailures) {
            return;
        }
        DirectionsRequest request = buildingFetchCallback.directionsRequest;
        if (request.getPoiToIdentifier() != null) {
            manager.resolvePoi(request, buildingFetchCallback.callback, building, buildingModel);
        } else {
            manager.calculateRoute(request, buildingFetchCallback.callback, building, buildingModel, null);
        }
    }

    @Override
    public void onFailure(Error error) {
        if (buildingFetchCallback.reportFailures) {
            buildingFetchCallback.directionsManager.postFailure(buildingFetchCallback.callback,
                    RouteErrors.buildingInfoError(error));
        }
    }
}
