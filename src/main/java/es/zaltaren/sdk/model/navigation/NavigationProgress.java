/*
 * Captures one immutable moment of a navigation: the remaining route points, the current step, the
 * user's location snapped to the route, three distances, and the current and next indications.
 * Instances come only from the nested Builder, whose copy constructor lets a caller change a few
 * fields of an existing progress. toMap flattens the progress into a map of plain values, passing
 * the points, step, location and indications through their own toMap methods.
 */
package es.zaltaren.sdk.model.navigation;

import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.Indication;
import es.zaltaren.sdk.model.directions.RouteStep;
import es.zaltaren.sdk.model.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Where the user is along the route being navigated (distances in metres) and what to do next.
 */
public class NavigationProgress {

    /**
     * The builder defaults this to an empty list, so it is non-null unless a caller passes null to
     * Builder.points; toMap iterates it without a null check.
     */
    private final List<Point> points;
    private final RouteStep routeStep;
    private final Location closestLocationInRoute;
    /**
     * Like the other two distances, this is zero when the builder never sets it.
     */
    private final double distanceToClosestRoutePoint;
    private final double distanceToGoal;
    private final double distanceToEndStep;
    private final Indication currentIndication;
    private final Indication nextIndication;

    /**
     * Takes the builder's references as they are, so the points list is shared with whoever passed
     * it in.
     */
    private NavigationProgress(Builder b) {
        this.points = b.points;
        this.routeStep = b.routeStep;
        this.closestLocationInRoute = b.closestLocationInRoute;
        this.distanceToClosestRoutePoint = b.distanceToClosestRoutePoint;
        this.distanceToGoal = b.distanceToGoal;
        this.distanceToEndStep = b.distanceToEndStep;
        this.currentIndication = b.currentIndication;
        this.nextIndication = b.nextIndication;
    }

    /**
     * The rest of the route, from the user's place on it.
     */
    public List<Point> getPoints() {
        return points;
    }

    public RouteStep getRouteStep() {
        return routeStep;
    }

    /**
     * The user's location moved onto the route.
     */
    public Location getClosestLocationInRoute() {
        return closestLocationInRoute;
    }

    public double getDistanceToClosestRoutePoint() {
        return distanceToClosestRoutePoint;
    }

    public double getDistanceToGoal() {
        return distanceToGoal;
    }

    public double getDistanceToEndStep() {
        return distanceToEndStep;
    }

    public Indication getCurrentIndication() {
        return currentIndication;
    }

    public Indication getNextIndication() {
        return nextIndication;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        List<Map<String, Object>> pointMaps = new ArrayList<>();
        // Each point becomes its own map; an empty list gives an empty "points" list, not null.
        for (Point point : points) {
            pointMaps.add(point.toMap());
        }
        map.put("points", pointMaps);
        // Null parts map to null instead of being skipped, so all eight keys are present in every
        // result.
        map.put("routeStep", routeStep == null ? null : routeStep.toMap());
        map.put("closestLocationInRoute", closestLocationInRoute == null ? null : closestLocationInRoute.toMap());
        // The distances are stored as boxed Double values.
        map.put("distanceToClosestRoutePoint", distanceToClosestRoutePoint);
        map.put("distanceToGoal", distanceToGoal);
        map.put("distanceToEndStep", distanceToEndStep);
        map.put("currentIndication", currentIndication == null ? null : currentIndication.toMap());
        map.put("nextIndication", nextIndication == null ? null : nextIndication.toMap());
        return map;
    }

    public static class Builder {
        /**
         * Collections.emptyList() is immutable, so a progress built without points returns a list
         * that rejects changes.
         */
        private List<Point> points = Collections.emptyList();
        private RouteStep routeStep;
        private Location closestLocationInRoute;
        private double distanceToClosestRoutePoint;
        private double distanceToGoal;
        private double distanceToEndStep;
        private Indication currentIndication;
        private Indication nextIndication;

        public Builder() {
        }

        /**
         * Copies another progress so a few fields can be changed; the points list and the nested
         * objects are shared, not copied.
         */
        public Builder(NavigationProgress p) {
            this.points = p.points;
            this.routeStep = p.routeStep;
            this.closestLocationInRoute = p.closestLocationInRoute;
            this.distanceToClosestRoutePoint = p.distanceToClosestRoutePoint;
            this.distanceToGoal = p.distanceToGoal;
            this.distanceToEndStep = p.distanceToEndStep;
            this.currentIndication = p.currentIndication;
            this.nextIndication = p.nextIndication;
        }

        public Builder points(List<Point> points) {
            this.points = points;
            return this;
        }

        public Builder routeStep(RouteStep routeStep) {
            this.routeStep = routeStep;
            return this;
        }

        public Builder closestLocationInRoute(Location location) {
            this.closestLocationInRoute = location;
            return this;
        }

        public Builder distanceToClosestRoutePoint(double metres) {
            this.distanceToClosestRoutePoint = metres;
            return this;
        }

        public Builder distanceToGoal(double metres) {
            this.distanceToGoal = metres;
            return this;
        }

        public Builder distanceToEndStep(double metres) {
            this.distanceToEndStep = metres;
            return this;
        }

        /**
         * Sets the current indication, read back through getCurrentIndication.
         */
        public Builder indication(Indication indication) {
            this.currentIndication = indication;
            return this;
        }

        public Builder nextIndication(Indication indication) {
            this.nextIndication = indication;
            return this;
        }

        /**
         * Reads the fields at call time, so one builder can make several progress objects in turn.
         */
        public NavigationProgress build() {
            return new NavigationProgress(this);
        }
    }
}
