package es.zaltaren.sdk.internal;

/**
 * Travel modes a route can be requested for.
 */
public interface TravelModes {

    /**
     * The travel mode for the route.
     */
    enum TravelMode {

        /**
         * Enable a route for walking by foot.
         */
        BY_FOOT,

        /**
         * Enable a route for traveling by car.
         */
        BY_CAR
    }
}
