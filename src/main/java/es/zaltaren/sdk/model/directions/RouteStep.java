package es.zaltaren.sdk.model.directions;

import es.zaltaren.sdk.model.cartography.Point;

import java.util.HashMap;
import java.util.Map;

/**
 * One leg of a route, between two consecutive points. Ids start at 1.
 */
public class RouteStep {

    private final int id;
    private final Point from;
    private final Point to;
    private final double distance;
    private final Double distanceToFloorChange;

    /**
     * @param distanceToFloorChange metres from this step's start to the route's next floor change,
     *                              Double.MAX_VALUE when none follows
     */
    public RouteStep(int id, Point from, Point to, double distance, Double distanceToFloorChange) {
        this.id = id;
        this.from = from;
        this.to = to;
        this.distance = distance;
        this.distanceToFloorChange = distanceToFloorChange;
    }

    public int getId() {
        return id;
    }

    public Point getFrom() {
        return from;
    }

    public Point getTo() {
        return to;
    }

    /**
     * Metres.
     */
    public double getDistance() {
        return distance;
    }

    public Double getDistanceToFloorChange() {
        return distanceToFloorChange;
    }

    public boolean hasFloorChange() {
        return !from.sameFloor(to);
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("from", from.toMap());
        map.put("to", to.toMap());
        map.put("distance", distance);
        map.put("distanceToFloorChange", distanceToFloorChange);
        return map;
    }
}
