/*
 * Holds an immutable marked position, with latitude and longitude as single-precision floats and
 * an integer floor identifier, all set once in the constructor.
 */
package es.zaltaren.sdk.model.location.groundtruth;

/**
 * A position the user marks as true, sent to the positioning engine.
 */
public class GroundTruthEvent {

    private final float latitude;
    private final float longitude;
    /**
     * An int here, whereas Location exposes the floor identifier as a String from its Point.
     */
    private final int floorIdentifier;

    public GroundTruthEvent(float latitude, float longitude, int floorIdentifier) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.floorIdentifier = floorIdentifier;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public int getFloorIdentifier() {
        return floorIdentifier;
    }
}
