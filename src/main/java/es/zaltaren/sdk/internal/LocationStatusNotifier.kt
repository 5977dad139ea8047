package es.zaltaren.sdk.internal

import es.zaltaren.sdk.ZaltarenSdk
import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.location.LocationStatus

/**
 * Tells the location listeners the statuses and errors that the sensors find.
 */
internal object LocationStatusNotifier {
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
        locationManager()?.onStatusChanged(status)
    }

    /**
     * The engine session's statuses go to the running indoor request's listener: the location
     * manager's, or in global positioning the tracker that counts the out-of-building ones.
     */
    @JvmStatic
    fun publish(status: LocationStatus) {
        SdkState.locationSource.requestListener?.onStatusChanged(status)
    }

    @JvmStatic
    fun notifyError(error: Error) {
        locationManager()?.notifyError(error)
    }

    /**
     * None while the SDK builds it, e.g. when the scanner finds no Bluetooth adapter.
     */
    private fun locationManager() = ZaltarenSdk.locationManager() as PositioningLocationManager?
}

/**
 * Tells this status to the location listeners.
 */
internal fun LocationStatus.update() = LocationStatusNotifier.notifyStatus(this)
