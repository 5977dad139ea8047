package es.zaltaren.sdk.internal

import org.altbeacon.beacon.Beacon

/**
 * One BLE ranging result: its time in ms and the beacons seen, nearest first.
 */
class BleScanData(val timestamp: Long, val scans: List<Beacon>)
