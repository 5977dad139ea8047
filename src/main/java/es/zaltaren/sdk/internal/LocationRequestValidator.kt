/*
 * Accepts a LocationRequest only when BLE, Wi-Fi or GPS use is enabled; otherwise getError
 * supplies error 8011 describing that requirement.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.location.LocationRequest

internal class LocationRequestValidator : LocationRequestRequirement {
    override fun isValid(locationRequest: LocationRequest): Boolean =
        locationRequest.useBle() || locationRequest.useWifi() || locationRequest.useGps()

    override fun getError(): Error = ZaltarenUtils.createError(
        8011,
        "The LocationRequest must have the use of wifi, ble or indoor gps enabled to position. Activate at least one of them and try again"
    )
}
