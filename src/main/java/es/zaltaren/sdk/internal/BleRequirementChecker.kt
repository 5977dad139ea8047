/*
 * Accepts any location request except one asking for BLE alone while Bluetooth is off and cannot
 * be auto-enabled, and supplies error 8013 for that rejection.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.location.LocationRequest

class BleRequirementChecker : LocationRequestRequirement {

    override fun isValid(locationRequest: LocationRequest): Boolean {
        val onlyBle = locationRequest.useBle() && !locationRequest.useWifi() && !locationRequest.useGps()
        return if (onlyBle) {
            // With Bluetooth off, the request still passes if it allows auto-enabling during
            // positioning and ZaltarenUtils does not flag the device as special.
            ZaltarenUtils.isBluetoothEnabled() || (locationRequest.autoEnableBleDuringPositioning() && !ZaltarenUtils.isSpecialDevice())
        } else {
            return true
        }
    }

    override fun getError(): Error = ZaltarenUtils.createError(8013, "Bluetooth must be enabled to scan BLE")
}
