package es.zaltaren.sdk.internal

import android.app.Notification
import org.altbeacon.beacon.Identifier

interface ScanController {
    interface ScanListener {
        fun onScanResult(result: WifiScanData)
        fun onBleScanResult(result: BleScanData)
    }

    /**
     * NoFilter is a singleton. CustomLayoutsFilter instances are equal when their layout lists are
     * equal.
     */
    sealed class ScanFilter {
        object NoFilter : ScanFilter()
        data class CustomLayoutsFilter(val customLayouts: List<Identifier>) : ScanFilter()
    }

    /**
     * Two WifiVirtualMacSupport values with the same flag are equal.
     */
    sealed class ScanConfiguration {
        data class WifiVirtualMacSupport(val isWifiVirtualMacSupportEnabled: Boolean) : ScanConfiguration()

        object DefaultConfiguration : ScanConfiguration()
    }

    fun showNotification(notification: Notification?, wifi: Boolean, ble: Boolean, bleForeground: Boolean)

    /**
     * Removes the listener from the scan results.
     */
    fun stopScan(listener: ScanListener)

    fun startScanWithConfiguration(listener: ScanListener, configuration: ScanConfiguration)

    fun startScan(listener: ScanListener, filter: ScanFilter)

    fun stop()
}
