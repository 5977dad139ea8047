package es.zaltaren.sdk.internal

import es.zaltaren.sdk.ZaltarenSdk
import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.location.LocationStatus

/**
 * Tells the listeners of the running location request the statuses and errors that the sensors
 * find. Nothing is told while no request runs.
 */
internal object CurrentLocationHolder {
    private var compassStatus: LocationStatus? = null

    /**
     * Only a change of the compass status is told.
     */
    @JvmStatic
    fun setCompassStatus(status: LocationStatus) {
        if (status != compassStatus) {
            compassStatus = status
            notifyStatus(status)
        }
    }

    @JvmStatic
    fun notifyStatus(status: LocationStatus) {
        runningManager()?.onStatusChanged(status)
    }

    @JvmStatic
    fun notifyError(error: Error) {
        runningManager()?.notifyError(error)
    }

    private fun runningManager(): PositioningLocationManager? =
        (ZaltarenSdk.locationManager() as PositioningLocationManager).takeIf { it.isRunning() }
}

/**
 * Tells this status to the listeners of the running location request.
 */
internal fun LocationStatus.update() = CurrentLocationHolder.notifyStatus(this)
