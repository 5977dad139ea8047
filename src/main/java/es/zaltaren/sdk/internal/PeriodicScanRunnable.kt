package es.zaltaren.sdk.internal

/**
 * Starts a Wi-Fi scan every scanInterval ms while the receiver is started.
 */
internal class PeriodicScanRunnable(private val receiver: WifiScanReceiver) : Runnable {
    override fun run() {
        synchronized(receiver) {
            if (!receiver.started) {
                return
            }
            receiver.startScan()
            receiver.handler.postDelayed(this, receiver.scanInterval.toLong())
        }
    }
}
