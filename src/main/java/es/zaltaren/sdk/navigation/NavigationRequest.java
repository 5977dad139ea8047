/*
 * Holds the immutable settings of one navigation plus the route being followed, made through the
 * nested Builder, whose field initialisers are the defaults. fromMap builds a request from a
 * loosely typed map and takes each setting only when its value is a Number; otherwise the default
 * stays. The copy constructor and the route setter let a caller attach a route to an existing
 * request and keep its other settings.
 */
package es.zaltaren.sdk.navigation;

import es.zaltaren.sdk.model.directions.Route;

import java.util.Map;

/**
 * How a navigation guides the user along its route: distances in metres, times in milliseconds.
 */
public class NavigationRequest {

    private final Route route;
    private final double outsideRouteThreshold;
    private final double distanceToGoalThreshold;
    private final double distanceToIgnoreFirstIndication;
    private final double distanceToChangeFloorThreshold;
    private final double distanceToChangeIndicationThreshold;
    private final long timeToFirstIndication;
    private final long indicationsInterval;
    private final int roundIndicationsStep;
    /**
     * An int, so fromMap narrows the map value with intValue().
     */
    private final int timeToIgnoreLocationInWrongFloorDuringFloorChange;

    private NavigationRequest(Builder b) {
        this.route = b.route;
        this.outsideRouteThreshold = b.outsideRouteThreshold;
        this.distanceToGoalThreshold = b.distanceToGoalThreshold;
        this.distanceToIgnoreFirstIndication = b.distanceToIgnoreFirstIndication;
        this.distanceToChangeFloorThreshold = b.distanceToChangeFloorThreshold;
        this.distanceToChangeIndicationThreshold = b.distanceToChangeIndicationThreshold;
        this.timeToFirstIndication = b.timeToFirstIndication;
        this.indicationsInterval = b.indicationsInterval;
        this.roundIndicationsStep = b.roundIndicationsStep;
        this.timeToIgnoreLocationInWrongFloorDuringFloorChange = b.timeToIgnoreLocationInWrongFloorDuringFloorChange;
    }

    /**
     * The route followed, once navigation has computed it.
     */
    public Route getRoute() {
        return route;
    }

    /**
     * Farther than this from the route, the user is outside it.
     */
    public double getOutsideRouteThreshold() {
        return outsideRouteThreshold;
    }

    public double getDistanceToGoalThreshold() {
        return distanceToGoalThreshold;
    }

    public double getDistanceToIgnoreFirstIndication() {
        return distanceToIgnoreFirstIndication;
    }

    public double getDistanceToChangeFloorThreshold() {
        return distanceToChangeFloorThreshold;
    }

    public double getDistanceToChangeIndicationThreshold() {
        return distanceToChangeIndicationThreshold;
    }

    public long getTimeToFirstIndication() {
        return timeToFirstIndication;
    }

    public long getIndicationsInterval() {
        return indicationsInterval;
    }

    /**
     * Indication distances are rounded up to multiples of this; 0 leaves them.
     */
    public int getRoundIndicationsStep() {
        return roundIndicationsStep;
    }

    public int getTimeToIgnoreLocationInWrongFloorDuringFloorChange() {
        return timeToIgnoreLocationInWrongFloorDuringFloorChange;
    }

    /**
     * Reads the map page's keys, named as the getters (outsideRouteThreshold, ...); missing keys
     * keep the defaults.
     */
    public static NavigationRequest fromMap(Map<String, Object> map) {
        // A fresh builder means every fallback passed to number is that field's default; the route
        // stays null because fromMap never reads one.
        Builder b = new Builder();
        // A value of 15 from the map, held as an Integer, becomes 15.0; a missing key or a String
        // such as "15" keeps the default 10.
        b.outsideRouteThreshold = number(map, "outsideRouteThreshold", b.outsideRouteThreshold).doubleValue();
        b.distanceToGoalThreshold = number(map, "distanceToGoalThreshold", b.distanceToGoalThreshold).doubleValue();
        b.distanceToIgnoreFirstIndication =
                number(map, "distanceToIgnoreFirstIndication", b.distanceToIgnoreFirstIndication).doubleValue();
        b.distanceToChangeFloorThreshold =
                number(map, "distanceToChangeFloorThreshold", b.distanceToChangeFloorThreshold).doubleValue();
        b.distanceToChangeIndicationThreshold =
                number(map, "distanceToChangeIndicationThreshold", b.distanceToChangeIndicationThreshold).doubleValue();
        // A Double such as 1500.7 becomes 1500 through longValue(), and the fallback 1000 is boxed
        // as a Long.
        b.timeToFirstIndication = number(map, "timeToFirstIndication", b.timeToFirstIndication).longValue();
        b.indicationsInterval = number(map, "indicationsInterval", b.indicationsInterval).longValue();
        // intValue() drops any fraction, so 2.9 becomes 2.
        b.roundIndicationsStep = number(map, "roundIndicationsStep", b.roundIndicationsStep).intValue();
        b.timeToIgnoreLocationInWrongFloorDuringFloorChange = number(map,
                "timeToIgnoreLocationInWrongFloorDuringFloorChange", b.timeToIgnoreLocationInWrongFloorDuringFloorChange)
                .intValue();
        return b.build();
    }

    /**
     * Returns the map's value only when it is a Number; a missing key, a null value or any other
     * type gives the fallback. The map itself must be non-null, or map.get throws.
     */
    private static Number number(Map<String, Object> map, String key, Number fallback) {
        Object value = map.get(key);
        return value instanceof Number ? (Number) value : fallback;
    }

    /**
     * new Builder() and fromMap both start from these initialisers. The route is the only setting
     * with a setter, so the other settings change only through fromMap or by copying an existing
     * request.
     */
    public static class Builder {
        private Route route;
        private double outsideRouteThreshold = 10;
        private double distanceToGoalThreshold = 5;
        private double distanceToIgnoreFirstIndication = 0.3;
        private double distanceToChangeFloorThreshold = 10;
        private double distanceToChangeIndicationThreshold = 5;
        private long timeToFirstIndication = 1000;
        private long indicationsInterval = 5000;
        /**
         * With a step of 5, an indication distance of 12 rounds up to 15.
         */
        private int roundIndicationsStep = 5;
        private int timeToIgnoreLocationInWrongFloorDuringFloorChange = 10000;

        public Builder() {
        }

        /**
         * Copies every setting, the route included, so a following call to route(...) changes only
         * the route.
         */
        public Builder(NavigationRequest r) {
            this.route = r.route;
            this.outsideRouteThreshold = r.outsideRouteThreshold;
            this.distanceToGoalThreshold = r.distanceToGoalThreshold;
            this.distanceToIgnoreFirstIndication = r.distanceToIgnoreFirstIndication;
            this.distanceToChangeFloorThreshold = r.distanceToChangeFloorThreshold;
            this.distanceToChangeIndicationThreshold = r.distanceToChangeIndicationThreshold;
            this.timeToFirstIndication = r.timeToFirstIndication;
            this.indicationsInterval = r.indicationsInterval;
            this.roundIndicationsStep = r.roundIndicationsStep;
            this.timeToIgnoreLocationInWrongFloorDuringFloorChange = r.timeToIgnoreLocationInWrongFloorDuringFloorChange;
        }

        public Builder route(Route route) {
            this.route = route;
            return this;
        }

        /**
         * Reads the fields at call time, so one builder can make several requests.
         */
        public NavigationRequest build() {
            return new NavigationRequest(this);
        }
    }
}
