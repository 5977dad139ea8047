package es.zaltaren.sdk.internal.debug.sensor

/**
 * One beacon reading of a scan, as kept for debugging; id is the beacon's first numeric id (-1
 * without one).
 */
data class BeaconScan(
    val timestamp: Long,
    val identifier: String,
    val firstSeen: Long,
    val lastSeen: Long,
    val rssi: Int,
    val txPower: Double,
    val major: String,
    val distance: Double,
    val id: Long
) {
    companion object {
        @JvmStatic
        fun create(
            timestamp: Long, identifier: String, firstSeen: Long, lastSeen: Long, rssi: Int,
            txPower: Double, major: String, distance: Double, id: Int
        ) = BeaconScan(timestamp, identifier, firstSeen, lastSeen, rssi, txPower, major, distance, id.toLong())
    }
}
