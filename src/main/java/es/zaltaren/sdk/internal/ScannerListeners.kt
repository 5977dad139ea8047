/*
 * Pairs a scan listener with the scan configuration it was registered with.
 */
package es.zaltaren.sdk.internal

class ScannerListeners(
    val scannerListener: ScanController.ScanListener,
    val listenerConfigurationWifi: ScanController.ScanConfiguration
)
