/*
 * A location request requirement that is met only when the permission checker reports location
 * permission, whatever the request holds; otherwise getError supplies error 8001 naming the
 * required location permissions.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.location.LocationRequest

internal class LocationPermissionCheck(val permissionsChecker: LocationPermissionChecker): LocationRequestRequirement {
    override fun isValid(locationRequest: LocationRequest): Boolean {
        return permissionsChecker.hasLocationPermission();
    }

    override fun getError(): Error {
        return ZaltarenUtils.createError(
            8001,
            "ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION are required to scan Bluetooth and Wifi."
        )
    }
}
