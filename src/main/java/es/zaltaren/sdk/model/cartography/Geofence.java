/*
 * Holds a geofence: the identifiers of its building and floor, the coordinates of its outline and
 * free-form custom fields, all fixed at construction. Equality compares the three identifiers and
 * the outline.
 */
package es.zaltaren.sdk.model.cartography;

import es.zaltaren.sdk.model.location.Coordinate;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * An area of a building's floor, given by the coordinates of its outline.
 */
public class Geofence {

    private final String identifier;
    private final String buildingIdentifier;
    private final String floorIdentifier;
    private final List<Coordinate> coordinates;
    private final Map<String, String> customFields;

    public Geofence(String identifier, String buildingIdentifier, String floorIdentifier,
                    List<Coordinate> coordinates, Map<String, String> customFields) {
        this.identifier = identifier;
        this.buildingIdentifier = buildingIdentifier;
        this.floorIdentifier = floorIdentifier;
        // The caller's list and map are kept as given, and the getters return those same
        // references.
        this.coordinates = coordinates;
        this.customFields = customFields;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getBuildingIdentifier() {
        return buildingIdentifier;
    }

    public String getFloorIdentifier() {
        return floorIdentifier;
    }

    public List<Coordinate> getCoordinates() {
        return coordinates;
    }

    public Map<String, String> getCustomFields() {
        return customFields;
    }

    /**
     * Two geofences are equal when identifier, building, floor and the coordinate lists all match,
     * and a null field equals only null. Custom fields are not compared, so geofences that differ
     * only there are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Geofence)) return false;
        Geofence that = (Geofence) o;
        return Objects.equals(identifier, that.identifier) && Objects.equals(buildingIdentifier, that.buildingIdentifier)
                && Objects.equals(floorIdentifier, that.floorIdentifier) && Objects.equals(coordinates, that.coordinates);
    }

    /**
     * The hash covers only the three identifiers, which equals also compares. So equal geofences
     * always share a hash, and ones that differ only in outline simply collide.
     */
    @Override
    public int hashCode() {
        return Objects.hash(identifier, buildingIdentifier, floorIdentifier);
    }

    @Override
    public String toString() {
        return "Geofence{" + identifier + ", building=" + buildingIdentifier + ", floor=" + floorIdentifier + '}';
    }
}
