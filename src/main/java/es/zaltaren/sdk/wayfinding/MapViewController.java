package es.zaltaren.sdk.wayfinding;

import es.zaltaren.sdk.directions.DirectionsRequest;
import es.zaltaren.sdk.model.location.Location;

/**
 * Drives the map a MapView shows.
 */
public interface MapViewController {

    /**
     * Starts navigation on the map to the POI with this (numeric) identifier.
     */
    void navigateToPoi(String identifier);

    void navigateToPoi(String identifier, DirectionsRequest.AccessibilityMode mode);

    void setCurrentLocation(Location location);

    void setDirectionsOptions(DirectionsOptions directionsOptions);
}
