/*
 * Acts as a location request requirement that passes unless the request needs Bluetooth scanning
 * on API 31 or newer without both Bluetooth runtime permissions granted. When it fails, getError
 * supplies the error to report.
 */
package es.zaltaren.sdk.internal

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.location.LocationRequest
import es.zaltaren.sdk.location.OutdoorLocationOptions

class BluetoothScanPermissionCheck(
    val permissionsChecker: LocationPermissionChecker
) : LocationRequestRequirement {

    companion object {
        private val BLE_BUILDING_DETECTORS = setOf(
            OutdoorLocationOptions.BuildingDetector.WIFI_AND_BLE,
            OutdoorLocationOptions.BuildingDetector.BLE
        )
    }

    override fun isValid(locationRequest: LocationRequest) =
        checkPermissions(locationRequest)

    private fun checkPermissions(locationRequest: LocationRequest): Boolean {
        // BLE is needed in two cases: when useBle() is exactly true (a null result counts as no),
        // or when global location uses a building detector that includes BLE. Because && binds
        // tighter than ||, the detector test only applies to the global-location case.
        return if (
            locationRequest.useBle() == true ||
            locationRequest.useGlobalLocation() &&
            BLE_BUILDING_DETECTORS.contains(
                locationRequest.outdoorLocationOptions.buildingDetector
            )
        ) {
            // Below API 31 the check passes. Otherwise both permissions must be granted; for
            // example, CONNECT granted but SCAN denied fails.
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                    || ((ContextCompat.checkSelfPermission(
                permissionsChecker.context,
                Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(
                permissionsChecker.context,
                Manifest.permission.BLUETOOTH_SCAN
            ) == PackageManager.PERMISSION_GRANTED))
        } else {
            // Requests that never use BLE are not restricted by this check.
            true
        }
    }

    override fun getError(): Error {
        return ZaltarenUtils.createError(
            8012,
            "BLUETOOTH_SCAN and BLUETOOTH_CONNECT are required in API 31 and greater."
        )
    }
}
