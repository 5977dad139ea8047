package es.zaltaren.sdk.internal

/**
 * The positioner whose building-selector geofences a TrainerGeofenceHandler fills.
 */
internal class GeofencesCallback(val manager: ZaltarenPositioner)
