package es.zaltaren.sdk.internal

/**
 * Every field has a default, so an instance can be created empty and filled in afterwards.
 */
internal data class RealtimeFoundItem(
    var id: String = "",
    var type: String = "",
    var lat: Double = 0.0,
    var long: Double = 0.0,
    var x: Double? = null,
    var y: Double? = null,
    var realtimePositionId: String = ""
)
