package es.zaltaren.sdk.internal

import android.app.Notification
import org.altbeacon.beacon.Identifier

interface ScanController {
    interface ScanListener {
        fun onScanResult(result: ScanResult)
        fun onScanError(errorCode: ScanFailure)
    }

    /**
     * NoFilter is a singleton. FilterCustomLayouts instances are equal when their layout lists are
     * equal.
     */
    sealed class ScanFilter {
        object NoFilter : ScanFilter()
        data class FilterCustomLayouts(val customLayouts: List<Identifier>) : ScanFilter()
    }

    /**
     * Two CheckWifiVirtualMacSupport values with the same flag are equal.
     */
    sealed class ScanConfiguration {
        data class CheckWifiVirtualMacSupport(val isWifiVirtualMacSupportEnabled: Boolean) : ScanConfiguration()

        object DefaultConfiguration : ScanConfiguration()
    }

    fun showNotification(notification:Notification, sound: Boolean, logging: Boolean, foreground: Boolean)

    /**
     * Sets the listener for scan results.
     */
    fun setScanListener(listener: ScanListener)

    fun startScanWithConfiguration(listener: ScanListener, configuration: ScanConfiguration)

    fun startScan(listener: ScanListener, filter: ScanFilter)

    fun stop()
}
