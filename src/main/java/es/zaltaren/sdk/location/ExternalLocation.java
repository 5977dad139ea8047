package es.zaltaren.sdk.location;

import es.zaltaren.sdk.model.location.Coordinate;

/**
 * A position the app got elsewhere, used in place of the SDK's own positioning.
 */
public class ExternalLocation {

    private final String floorId;
    private final Coordinate latLng;

    public ExternalLocation(String floorId, Coordinate latLng) {
        this.floorId = floorId;
        this.latLng = latLng;
    }

    public String getFloorId() {
        return floorId;
    }

    public Coordinate getLatLng() {
        return latLng;
    }
}
