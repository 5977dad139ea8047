/*
 * Holds the app's route-snapping settings as an immutable value made by the nested Builder. All
 * three settings are boxed, so null marks one left open. The setters take primitives, so a set
 * value can't be cleared. A Builder made from existing settings copies all three so some can be
 * changed. equals and hashCode both use all three, and Objects.equals matches two nulls.
 */
package es.zaltaren.sdk.location;

import java.io.Serializable;
import java.util.Objects;

/**
 * Snapping of positions to the route a session is delimited by. A null value is left to remote
 * configuration or its default.
 */
public class RouteAdjustment implements Serializable {

    private final Boolean useRouteAdjustment;
    /**
     * Metres, as getDistanceThreshold reads it; nothing checks its range.
     */
    private final Float distanceThreshold;
    /**
     * Degrees, taken as given: nothing brings it into a range, so 370 stays 370.
     */
    private final Float angleDifferenceThreshold;

    private RouteAdjustment(Builder builder) {
        this.useRouteAdjustment = builder.useRouteAdjustment;
        this.distanceThreshold = builder.distanceThreshold;
        this.angleDifferenceThreshold = builder.angleDifferenceThreshold;
    }

    public Boolean useRouteAdjustment() {
        return useRouteAdjustment;
    }

    /**
     * Metres.
     */
    public Float getDistanceThreshold() {
        return distanceThreshold;
    }

    /**
     * Degrees.
     */
    public Float getAngleDifferenceThreshold() {
        return angleDifferenceThreshold;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RouteAdjustment)) return false;
        RouteAdjustment that = (RouteAdjustment) o;
        return Objects.equals(useRouteAdjustment, that.useRouteAdjustment)
                && Objects.equals(distanceThreshold, that.distanceThreshold)
                && Objects.equals(angleDifferenceThreshold, that.angleDifferenceThreshold);
    }

    @Override
    public int hashCode() {
        return Objects.hash(useRouteAdjustment, distanceThreshold, angleDifferenceThreshold);
    }

    @Override
    public String toString() {
        return "RouteAdjustment{useRouteAdjustment=" + useRouteAdjustment + ", distanceThreshold=" + distanceThreshold
                + ", angleDifferenceThreshold=" + angleDifferenceThreshold + '}';
    }

    public static class Builder {
        private Boolean useRouteAdjustment;
        private Float distanceThreshold;
        private Float angleDifferenceThreshold;

        public Builder() {
        }

        /**
         * Copies every field, so calling build() at once yields a RouteAdjustment equal to the
         * source.
         */
        public Builder(RouteAdjustment routeAdjustment) {
            this.useRouteAdjustment = routeAdjustment.useRouteAdjustment;
            this.distanceThreshold = routeAdjustment.distanceThreshold;
            this.angleDifferenceThreshold = routeAdjustment.angleDifferenceThreshold;
        }

        public Builder useRouteAdjustment(boolean value) {
            this.useRouteAdjustment = value;
            return this;
        }

        public Builder distanceThreshold(float distanceThreshold) {
            this.distanceThreshold = distanceThreshold;
            return this;
        }

        public Builder angleDifferenceThreshold(float angleDifferenceThreshold) {
            this.angleDifferenceThreshold = angleDifferenceThreshold;
            return this;
        }

        /**
         * Each call gives a new instance from the Builder's current values.
         */
        public RouteAdjustment build() {
            return new RouteAdjustment(this);
        }
    }
}
