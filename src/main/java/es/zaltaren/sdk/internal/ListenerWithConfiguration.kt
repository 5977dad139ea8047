/*
 * Binds a scan listener to the scan filter that governs it, keeping both as read-only properties
 * set in the init block.
 */
package es.zaltaren.sdk.internal

class ListenerWithConfiguration(
    scannerListener : ScanController.ScanListener,
    listenerConfigurationBle : ScanController.ScanFilter) {
    val scannerListener : ScanController.ScanListener
    val listenerConfiguration : ScanController.ScanFilter

    init {
        this.scannerListener = scannerListener
        this.listenerConfiguration = listenerConfigurationBle
    }

    companion object {
        /**
         * Holds the simple class name.
         */
        val TAG = ListenerWithConfiguration::class.java.simpleName
    }

}
