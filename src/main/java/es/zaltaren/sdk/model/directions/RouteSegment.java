/*
 * Groups the points of a route that lie on one floor, under that floor's identifier.
 */
package es.zaltaren.sdk.model.directions;

import es.zaltaren.sdk.model.cartography.Point;

import java.util.List;

/**
 * The consecutive points of a route on one floor.
 */
public class RouteSegment {

    private final String floorIdentifier;
    private final List<Point> points;

    private RouteSegment(String floorIdentifier, List<Point> points) {
        this.floorIdentifier = floorIdentifier;
        this.points = points;
    }

    /**
     * Wraps the arguments without checking them. The list is kept as given, so the caller's later
     * changes to it also show through getPoints.
     */
    public static RouteSegment create(String floorIdentifier, List<Point> points) {
        return new RouteSegment(floorIdentifier, points);
    }

    public String getFloorIdentifier() {
        return floorIdentifier;
    }

    public List<Point> getPoints() {
        return points;
    }
}
