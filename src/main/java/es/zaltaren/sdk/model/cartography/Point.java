/*
 * Represents a position: an optional building and floor, a geographic coordinate, and an optional
 * coordinate in the building's own metric frame. The shorter constructors all pass nulls to the
 * full one. isOutdoor decides indoor or outdoor from the floor alone. toMap and fromMap convert a
 * point to and from nested maps with fixed keys, and fromMap reads back what toMap writes.
 */
package es.zaltaren.sdk.model.cartography;

import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A position: indoor ones name their building and floor and carry coordinates in the building's
 * frame too; outdoor ones have no floor.
 */
public class Point implements Serializable {

    private final String buildingIdentifier;
    private final String floorIdentifier;
    private final Coordinate coordinate;
    private final CartesianCoordinate cartesianCoordinate;

    /**
     * Builds a point with no building, floor or cartesian coordinate, so it counts as outdoor.
     */
    public Point(Coordinate coordinate) {
        this(null, null, coordinate, null);
    }

    /**
     * With no floor, this point is outdoor even though it names a building.
     */
    public Point(String buildingIdentifier, Coordinate coordinate) {
        this(buildingIdentifier, null, coordinate, null);
    }

    public Point(String buildingIdentifier, String floorIdentifier, Coordinate coordinate) {
        this(buildingIdentifier, floorIdentifier, coordinate, null);
    }

    public Point(String buildingIdentifier, String floorIdentifier, Coordinate coordinate,
                 CartesianCoordinate cartesianCoordinate) {
        this.buildingIdentifier = buildingIdentifier;
        this.floorIdentifier = floorIdentifier;
        this.coordinate = coordinate;
        this.cartesianCoordinate = cartesianCoordinate;
    }

    public String getBuildingIdentifier() {
        return buildingIdentifier;
    }

    public String getFloorIdentifier() {
        return floorIdentifier;
    }

    public Coordinate getCoordinate() {
        return coordinate;
    }

    public CartesianCoordinate getCartesianCoordinate() {
        return cartesianCoordinate;
    }

    /**
     * Looks only at the floor identifier. For example, Point("b1", coordinate) is outdoor, and
     * Point("b1", "f2", coordinate) is indoor.
     */
    public boolean isOutdoor() {
        return floorIdentifier == null;
    }

    public boolean isIndoor() {
        return !isOutdoor();
    }

    /**
     * Compares building and floor only, never coordinates. Two outdoor points with no building
     * both have null in both fields, so they count as being on the same floor. A null other gives
     * false.
     */
    public boolean sameFloor(Point other) {
        return other != null && Objects.equals(buildingIdentifier, other.buildingIdentifier)
                && Objects.equals(floorIdentifier, other.floorIdentifier);
    }

    /**
     * The keys of the map page and of the point JSON: buildingIdentifier, floorIdentifier,
     * coordinate {latitude, longitude}, cartesianCoordinate {x, y}.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        // The building and floor keys are always present, and their values may be null. The nested
        // coordinate maps below appear only when the coordinate exists.
        map.put("buildingIdentifier", buildingIdentifier);
        map.put("floorIdentifier", floorIdentifier);
        if (coordinate != null) {
            Map<String, Object> geo = new HashMap<>();
            geo.put("latitude", coordinate.getLatitude());
            geo.put("longitude", coordinate.getLongitude());
            map.put("coordinate", geo);
        }
        if (cartesianCoordinate != null) {
            Map<String, Object> cartesian = new HashMap<>();
            cartesian.put("x", cartesianCoordinate.getX());
            cartesian.put("y", cartesianCoordinate.getY());
            map.put("cartesianCoordinate", cartesian);
        }
        return map;
    }

    /**
     * Reads the keys {@link #toMap()} writes; a missing coordinate map is left null.
     */
    @SuppressWarnings("unchecked")
    public static Point fromMap(Map<String, Object> map) {
        // map must not be null. When the coordinate or cartesianCoordinate map is present, it must
        // hold numeric latitude/longitude or x/y entries. A missing entry throws a
        // NullPointerException, and a non-number throws a ClassCastException.
        Map<String, Object> geo = (Map<String, Object>) map.get("coordinate");
        Map<String, Object> cartesian = (Map<String, Object>) map.get("cartesianCoordinate");
        // toString accepts any non-null value here, so identifiers stored as numbers come back as
        // their text.
        Object floor = map.get("floorIdentifier");
        Object building = map.get("buildingIdentifier");
        return new Point(
                building == null ? null : building.toString(),
                floor == null ? null : floor.toString(),
                geo == null ? null : new Coordinate(((Number) geo.get("latitude")).doubleValue(),
                        ((Number) geo.get("longitude")).doubleValue()),
                cartesian == null ? null : new CartesianCoordinate(((Number) cartesian.get("x")).doubleValue(),
                        ((Number) cartesian.get("y")).doubleValue()));
    }

    @Override
    public boolean equals(Object o) {
        // All four fields take part, and any of them may be null. Coordinates compare by their own
        // equals, so an indoor point and the outdoor point at the same spot are not equal.
        if (!(o instanceof Point)) return false;
        Point that = (Point) o;
        return Objects.equals(buildingIdentifier, that.buildingIdentifier)
                && Objects.equals(floorIdentifier, that.floorIdentifier)
                && Objects.equals(coordinate, that.coordinate)
                && Objects.equals(cartesianCoordinate, that.cartesianCoordinate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(buildingIdentifier, floorIdentifier, coordinate, cartesianCoordinate);
    }

    @Override
    public String toString() {
        return "Point{building=" + buildingIdentifier + ", floor=" + floorIdentifier + ", " + coordinate + ", "
                + cartesianCoordinate + '}';
    }
}
