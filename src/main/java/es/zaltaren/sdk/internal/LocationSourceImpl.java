/*
 * Keeps one shared location source with its configuration, created on the first getInstance call.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.location.LocationRequest;

public class LocationSourceImpl implements LocationSource {
    public LocationSourceConfig config;
    public static LocationSourceImpl INSTANCE;
    public String TAG = LocationSourceImpl.class.getSimpleName();
    public boolean enabled;
    public boolean running;
    public LocationSource.Listener listener;

    public LocationSourceImpl(LocationSourceConfig config) {
        this.enabled = false;
        this.running = false;
        this.config = config;
    }

    public static LocationSourceImpl getInstance(LocationBroadcastReceiver positioningReceiver) {
        if (INSTANCE == null) {
            INSTANCE = new LocationSourceImpl(new LocationSourceConfig());
        }
        // A null receiver keeps the one already set, so later callers can pass null just to fetch
        // the instance.
        if (positioningReceiver != null) INSTANCE.config.positioningReceiver = positioningReceiver;
        return INSTANCE;

    }

    public void setOptions(LocationRequest options) {
        // Options go into the shared config, so they apply to every holder of the instance.
        this.config.options = options;
    }


}
