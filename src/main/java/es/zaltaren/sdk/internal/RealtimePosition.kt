/*
 * Snapshot of a device location prepared for realtime reporting. The create factory builds it from
 * a Location, rounds coordinates and bearings, and requires indoor or outdoor details.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.model.location.Location

internal data class RealtimePosition(
    val id: String,
    val userEmail: String,
    val sessionId: Long,
    val timestamp: Long,
    val provider: String,
    val deviceId: String,
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double,
    var bearingDegrees: Double,
    var bearingRadians: Double,
    var quality: String,
    var bearingQuality: String,
    val indoor: RealtimePositionIndoor?,
    val outdoor: RealtimePositionOutdoor?
) {
    companion object Factory {
        fun create(userEmail: String, sessionId: Long, location: Location, indoor: RealtimePositionIndoor? = null, outdoor: RealtimePositionOutdoor? = null): RealtimePosition {
            // At least one of indoor or outdoor is required; passing both is allowed.
            if (indoor == null && outdoor == null) {
                throw IllegalStateException("Both indoor and outdoor can't be null")
            }
            return RealtimePosition(
                id = String.format("%s%d", location.getDeviceId(), location.getTime()),
                userEmail = userEmail,
                sessionId = sessionId,
                timestamp = location.time,
                provider = location.provider,
                deviceId = location.getDeviceId(),
                latitude = ZaltarenUtils.roundDouble(7, location.coordinate.latitude),
                longitude = ZaltarenUtils.roundDouble(7, location.coordinate.longitude),
                accuracy = ZaltarenUtils.roundDouble(2, location.accuracy.toDouble()),
                bearingDegrees = ZaltarenUtils.roundDouble(2, location.bearing.degrees()),
                bearingRadians = ZaltarenUtils.roundDouble(2, location.bearing.radians()),
                quality = location.getQuality().toString(),
                bearingQuality = location.getBearingQuality().toString(),
                indoor = indoor,
                outdoor = outdoor,
            )
        }
    }
}
