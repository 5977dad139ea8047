package es.zaltaren.sdk.internal

import es.zaltaren.sdk.model.location.Location

/**
 * A location to store for the realtime upload. An indoor one has no snr; an outdoor one carries
 * the closest building and its snr.
 */
class RealtimeData(val location: Location, val closestBuildingIdentifier: String, val snr: Float?) {
    companion object {
        @JvmStatic
        fun fromLocation(location: Location) = RealtimeData(location, location.buildingIdentifier, null)
    }
}
