package es.zaltaren.sdk.internal

/**
 * The device's location mode, from which location providers are enabled.
 */
enum class LocationAccuracy {
    HIGH_ACCURACY,
    BATTERY_SAVING,
    GPS_ONLY,
    OFF,
    UNDEFINED
}
