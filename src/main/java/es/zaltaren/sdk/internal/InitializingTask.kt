package es.zaltaren.sdk.internal

import android.os.Handler

/**
 * Waits, a second at a time, for the buildings (BuildingsHandler marks the positioner started),
 * then moves the positioner to STARTED, and to NO_OUTDOOR_LOCATION when no outdoor fix has come
 * yet. A stop meanwhile ends the wait.
 */
internal class InitializingTask(
    private val positioner: ZaltarenPositioner,
    private val handler: Handler
) : Runnable {
    override fun run() {
        if (positioner.state != InitState.INITIALIZING) return
        if (!positioner.started) {
            handler.postDelayed(this, 1000)
            return
        }
        positioner.onStateChanged(InitState.STARTED)
        if (positioner.outdoorProvider.lastLocation == null) {
            positioner.onStateChanged(InitState.NO_OUTDOOR_LOCATION)
        }
    }
}
