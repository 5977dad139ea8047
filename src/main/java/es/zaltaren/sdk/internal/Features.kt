package es.zaltaren.sdk.internal

import es.zaltaren.sdk.location.LocationRequest
import org.altbeacon.beacon.Identifier

/**
 * The sensors and options of the running location request, set when the request is applied and
 * read by the scanners, sensors and providers.
 */
object Features {
    @JvmField var useWifi: Boolean = false
    @JvmField var useBle: Boolean = false
    @JvmField var useGps: Boolean = false
    @JvmField var useGyro: Boolean = false
    @JvmField var useBarometer: Boolean = false
    @JvmField var useCompassDuringRouteCalculation: Boolean = false
    @JvmField var autoEnableBleDuringPositioning: Boolean = false
    @JvmField var ignoreWifiThrottling: Boolean = false
    @JvmField var globalBuildingDetection: Boolean = false
    @JvmField var wifiVirtualMacSupportEnabled: Boolean = false
    @JvmField var motionMode: LocationRequest.MotionMode = LocationRequest.DEFAULT_MOTION_MODE
    @JvmField var customLayouts: List<Identifier> = emptyList()
    @JvmField var compassCalibrationEnabled: Boolean = false

    /**
     * Scanning follows the listener registrations unless this is set: while global positioning
     * detects buildings by scans, its positioner runs the scanner, and the indoor session inside
     * it neither starts nor stops it.
     */
    val foregroundDisabled: Boolean
        get() = globalBuildingDetection

    val isCheckWifiThrottlingEnabled: Boolean
        get() = !ignoreWifiThrottling

    @JvmStatic
    fun getMotionMode(): LocationRequest.MotionMode = motionMode
}
