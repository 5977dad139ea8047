package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.model.location.Location;

/**
 * Events of global (indoor and outdoor) positioning, from the positioner up to the app's listener.
 */
public interface LocationCallback {
    void onError(Error error);

    void onStateChanged(InitState state);

    void onLocation(Location location);
}
