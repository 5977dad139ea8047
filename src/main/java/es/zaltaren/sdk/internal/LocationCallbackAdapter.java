/*
 * Connects an IndoorOutdoorLocationManager to a public LocationListener. It turns the manager's
 * init states into location statuses and forwards each location as a newly built Location. On an
 * error or on STOPPED it clears the manager's location timer start. On STOPPED it also removes the
 * pending timeout runnable from the manager's handler.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.location.LocationListener;
import es.zaltaren.sdk.location.LocationStatus;
import es.zaltaren.sdk.model.location.Location;

public class LocationCallbackAdapter implements LocationCallback {

    public final IndoorOutdoorLocationManager locationManager;
    public final LocationListener listener;

    public LocationCallbackAdapter(IndoorOutdoorLocationManager locationManager, LocationListener listener) {
        this.locationManager = locationManager;
        this.listener = listener;
    }

    @Override
    public void onError(es.zaltaren.sdk.error.Error error) {
        // Cleared without taking the manager's lock, unlike in the STOPPED case.
        locationManager.locationsTimerStart = 0L;
        this.listener.onError(error);
    }

    @Override
    public void onStateChanged(InitState status) {
        // States with no case here cause no callback.
        switch (status) {
            case STOPPED:
                synchronized (locationManager) {
                    locationManager.locationsTimerStart = 0L;
                    // Cancels the pending location timeout so that it cannot fire after the stop.
                    locationManager.handler.removeCallbacks(locationManager.locationsTimeoutRunnable);
                }
                break;
            case STARTED:
                listener.onStatusChanged(LocationStatus.CALCULATING);
                break;
            case NO_OUTDOOR_LOCATION:
                listener.onStatusChanged(LocationStatus.GLOBAL_LOCATION_NOT_FOUND);
                break;
        }

    }

    @Override
    public void onLocation(Location locationWrapper) {
        // The listener gets a Location rebuilt from the received one, not the received instance.
        Location location = new Location.Builder(locationWrapper)
                .build();
        this.listener.onLocationChanged(location);
    }
}
