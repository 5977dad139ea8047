/*
 * Receives each new location, each status change and each error; it is registered through
 * LocationManager.
 */
package es.zaltaren.sdk.location;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.model.location.Location;

public interface LocationListener {

    void onLocationChanged(Location location);

    void onStatusChanged(LocationStatus status);

    void onError(Error error);
}
