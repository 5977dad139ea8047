/*
 * Mutable realtime item record; defaults on every field allow a no-argument constructor.
 */
package es.zaltaren.sdk.internal

internal data class RealtimeFoundItem(
    var id: String = "",
    var type: String = "",
    var latitude: Double = 0.0,
    var longitude: Double = 0.0,
    var positionX: Double? = null,
    var positionY: Double? = null,
    var realtimePositionId: String = ""
)
