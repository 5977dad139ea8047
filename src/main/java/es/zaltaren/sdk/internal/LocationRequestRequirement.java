package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.location.LocationRequest;

/**
 * A check a location request must pass before positioning starts, with the error told when it
 * fails.
 */
public interface LocationRequestRequirement {

    boolean isValid(LocationRequest locationRequest);

    Error getError();
}
