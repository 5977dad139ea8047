package es.zaltaren.sdk.internal

/**
 * Looks up the building from the scanned wifi results and notifies it when found
 */
internal fun ScansBuildingDetector.wifiScanCoroutine(
    scanResultsCallback: ScansBuildingDetector.ScanResultCallback
) {
    // Each BSSID becomes its decimal value with colons removed, e.g. "00:00:00:00:01:0A" gives
    // "266".
    val wifiResultsMac = wifiResults.map { it.BSSID.replace(":", "").toLong(16).toString() }
    val buildingScan = apScanMatcher.findBestLocationId(
        ScansData(wifiResultsMac, "wifi")
    )
    // Results are cleared whether or not a building is found, so each lookup uses only new scans.
    wifiResults.clear()
    if (buildingScan != null) {
        stop()
        scanResultsCallback.onBuildingDetected(buildingScan)
    }
}
