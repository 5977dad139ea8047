/*
 * Wraps a UnifiedScanner so that BLE and Wi-Fi listeners are added only when Features enables that
 * sensor. Unless foreground use is disabled, each start call first starts the shared sensors
 * through showNotification with the holder's notification, and then adds the listener. stopScan
 * removes the listener and, in foreground mode, also stops the shared scanner.
 */
package es.zaltaren.sdk.internal

import android.app.Notification

internal class ConfiguredScanner(
    private val unifiedScanner: UnifiedScanner,
    private val sensorConfigurator: Features
) : ScanController {
    /**
     * unifiedScanner.stop() ends sensor scanning for every registered listener, not only this one,
     * and the next showNotification starts it again.
     */
    override fun stopScan(scannerListener: ScanController.ScanListener) {
        unifiedScanner.stopScan(scannerListener)
        if (isForegroundRequired) {
            unifiedScanner.stop()
        }
    }

    override fun startScan(
        scannerListener: ScanController.ScanListener,
        listenerConfigurationBle: ScanController.ScanFilter
    ) {
        if (!sensorConfigurator.useBle) {
            return
        }
        // UnifiedScanner.showNotification acts only on its first call after a stop, so whichever
        // start call comes first decides both sensors; both paths pass the same Features flags.
        if (isForegroundRequired) {
            unifiedScanner.showNotification(
                ForegroundNotificationHolder.notification,
                sensorConfigurator.useWifi,
                sensorConfigurator.useBle,
                sensorConfigurator.autoEnableBleDuringPositioning
            )
        }
        unifiedScanner.startScan(scannerListener, listenerConfigurationBle)
    }

    override fun startScanWithConfiguration(
        scannerListener: ScanController.ScanListener,
        listenerConfigurationWifi: ScanController.ScanConfiguration
    ) {
        if (!sensorConfigurator.useWifi) {
            return
        }
        if (isForegroundRequired) {
            unifiedScanner.showNotification(
                ForegroundNotificationHolder.notification,
                sensorConfigurator.useWifi,
                sensorConfigurator.useBle,
                sensorConfigurator.autoEnableBleDuringPositioning
            )
        }
        unifiedScanner.startScanWithConfiguration(scannerListener, listenerConfigurationWifi)
    }

    private val isForegroundRequired: Boolean
        get() = !sensorConfigurator.foregroundDisabled

    override fun stop() {
        unifiedScanner.stop()
    }

    override fun showNotification(
        notification: Notification?, wifi: Boolean,
        ble: Boolean,
        bleForeground: Boolean
    ) {
        unifiedScanner.showNotification(notification, wifi, ble, bleForeground)
    }
}
