package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.location.LocationParametersUpdate
import es.zaltaren.sdk.location.LocationParametersUpdateListener

/**
 * A parameter update waiting for the engine's reply, with the listener to tell. The empty one
 * (route id 0) matches no reply.
 */
internal class PendingLocationUpdate(
    val update: LocationParametersUpdate = LocationParametersUpdate.Builder().build(),
    val listener: LocationParametersUpdateListener? = null
)

/**
 * Tells the update's listener that it was applied.
 */
internal class LocationUpdateNotifier(private val pending: PendingLocationUpdate) : Runnable {
    override fun run() {
        pending.listener?.onApplied(pending.update)
    }
}

/**
 * Tells the update's listener the engine's error.
 */
internal class LocationErrorNotifier(private val pending: PendingLocationUpdate, private val error: Error?) : Runnable {
    override fun run() {
        pending.listener?.onError(error)
    }
}
