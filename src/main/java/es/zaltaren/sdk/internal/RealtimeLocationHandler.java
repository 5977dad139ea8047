package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.model.location.Location;

/**
 * Stores locations for the realtime upload and sends them at the request's update interval.
 */
public abstract class RealtimeLocationHandler {

    public abstract void enable();

    public abstract void disable();

    public abstract void setUpdateInterval(LocationRequest.RealtimeUpdateInterval updateInterval);

    public abstract void onLocation(Location location);
}
