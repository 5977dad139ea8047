/*
 * Receives lists of geofences entered and exited; it is registered with
 * LocationManager.setGeofenceListener.
 */
package es.zaltaren.sdk.location;

import es.zaltaren.sdk.model.cartography.Geofence;

import java.util.List;

public interface GeofenceListener {

    void onEnteredGeofences(List<Geofence> geofences);

    void onExitedGeofences(List<Geofence> geofences);
}
