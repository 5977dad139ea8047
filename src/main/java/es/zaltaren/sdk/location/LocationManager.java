/*
 * Starts a session from a LocationRequest, with or without a listener, and ends it with
 * removeUpdates. While a session runs, updateLocationParameters changes it and reports the outcome
 * to its own listener. Positions and augmented-reality poses obtained elsewhere can be fed in.
 * Geofence events go to the single listener set with setGeofenceListener.
 */
package es.zaltaren.sdk.location;

/**
 * Starts and stops positioning and hands its results to the listeners.
 */
public interface LocationManager {

    void requestLocationUpdates(LocationRequest locationRequest);

    void requestLocationUpdates(LocationRequest locationRequest, LocationListener locationListener);

    void removeUpdates();

    void removeUpdates(LocationListener locationListener);

    void addLocationListener(LocationListener locationListener);

    void removeLocationListener(LocationListener locationListener);

    void removeAllLocationListeners();

    boolean isRunning();

    LocationRequest getLocationRequest();

    void setGeofenceListener(GeofenceListener listener);

    void updateLocationParameters(LocationParametersUpdate parameters, LocationParametersUpdateListener listener);

    void addExternalLocation(ExternalLocation location);

    void addExternalArData(ExternalArData arData);

    boolean sendGroundTruth(float latitude, float longitude, int floorId);
}
