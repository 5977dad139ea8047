package es.zaltaren.sdk.internal

import android.net.wifi.ScanResult

/**
 * One Wi-Fi scan: its time in ms and the access points seen, strongest first.
 */
class WifiScanData(val timestamp: Long, val scanResults: List<ScanResult>)
