package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.location.LocationRequest;

/**
 * What a location source works with: the receiver of its positions and the request's options.
 */
public class LocationSourceConfig {
    public LocationBroadcastReceiver positioningReceiver;
    public LocationRequest options;
}
