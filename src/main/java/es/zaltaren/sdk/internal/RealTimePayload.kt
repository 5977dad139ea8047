package es.zaltaren.sdk.internal

/**
 * The server's realtime answer: the last position of each followed device, as
 * ZaltarenUtils.toRealTimeData turns it into the public RealTimeData.
 */
internal class RealTimePayload(val locations: List<RealtimeApiLocation>) {

    class RealtimeApiLocation(
        val deviceId: String,
        val timestamp: String,
        val latitude: Double,
        val longitude: Double,
        val floorIdentifier: String,
        val x: Double,
        val y: Double,
        val bearingRadians: Double
    )
}
