package es.zaltaren.sdk.model.cartography;

import es.zaltaren.sdk.model.location.CartesianCoordinate;

import java.util.List;

/**
 * A building with its floors, as the building info request gives them.
 */
public class BuildingInfo {

    private final Building building;
    private final List<Floor> floors;

    public BuildingInfo(Building building, List<Floor> floors) {
        this.building = building;
        this.floors = floors;
    }

    public Building getBuilding() {
        return building;
    }

    public List<Floor> getFloors() {
        return floors;
    }

    /**
     * True for an indoor point of this building, on one of its floors and inside its dimensions.
     */
    public boolean containsPoint(Point point) {
        if (point.isOutdoor() || !building.getIdentifier().equals(point.getBuildingIdentifier())) {
            return false;
        }
        boolean knownFloor = false;
        for (Floor floor : floors) {
            knownFloor |= floor.getIdentifier().equals(point.getFloorIdentifier());
        }
        CartesianCoordinate c = point.getCartesianCoordinate();
        Dimensions d = building.getDimensions();
        return knownFloor && c != null && c.getX() >= 0 && c.getY() >= 0 && c.getX() <= d.getWidth()
                && c.getY() <= d.getHeight();
    }
}
