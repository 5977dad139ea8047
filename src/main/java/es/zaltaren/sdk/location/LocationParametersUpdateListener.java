/*
 * Tells whether a parameters update was applied, or reports the error that prevented it.
 */
package es.zaltaren.sdk.location;

import es.zaltaren.sdk.error.Error;

public interface LocationParametersUpdateListener {

    void onApplied(LocationParametersUpdate update);

    void onError(Error error);
}
