/*
 * Polls the scanner for the current building. Each detection stores the id in buildingId and,
 * through the Handler created in start, schedules another scan 10 seconds later. stop cancels
 * pending posts and clears the state.
 */
package es.zaltaren.sdk.internal

import android.os.Handler

internal class BuildingDetector(
    val scanner: ScansBuildingDetector
) {

    companion object {
        private const val TAG = "BuildingDetector"
    }

    private var handler: Handler? = null
    var buildingId: String? = null
    var isRunning: Boolean = false
    private val retryDelayMs = 10000L

    private fun startScanning() {
        scanner.setResultCallback(object : ScansBuildingDetector.ScanResultCallback {
            override fun onBuildingDetected(buildingId: String) {
                this@BuildingDetector.buildingId = buildingId
                scheduleNextScan()
            }
        })
        scanner.startScanning()
    }

    private fun scheduleNextScan() {
        handler?.postDelayed({ startScanning() }, retryDelayMs)
    }

    fun start() {
        isRunning = true
        buildingId = null
        // The no-argument Handler binds to the calling thread's Looper, so start must be called
        // from a thread that has one.
        handler = Handler()
        startScanning()
    }

    fun stop() {
        handler?.removeCallbacksAndMessages(null)
        handler = null
        scanner.stop()
        buildingId = null
        isRunning = false
    }
}
