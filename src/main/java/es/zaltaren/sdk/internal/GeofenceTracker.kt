/*
 * Tracks which geofences contain the current location and reports entries and exits to the
 * GeofenceListener. Other code fills geofencesByFloor, as GeofenceCheckCallback does.
 * checkGeofenceInteractions picks the list for the location's floor and asks GeofenceGeometry for
 * the polygons that contain the point. It passes that result to updateRecentGeofences, which diffs
 * it against the set stored in geofences and then replaces it. Each path through these two methods
 * ends with state set to IDLE.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.location.GeofenceListener
import es.zaltaren.sdk.location.LocationListener
import es.zaltaren.sdk.model.cartography.Geofence
import es.zaltaren.sdk.model.location.Location
import org.locationtech.jts.geom.Coordinate

internal class GeofenceTracker(
    private val geofenceListener: GeofenceListener,
    val locationListener: LocationListener
) {

    companion object {

        private const val TAG = "GeofenceTracker"

    }


    /**
     * The set last reported as entered; null or empty means the location is inside nothing, so the
     * next non-empty result is reported as a plain entry.
     */
    internal var geofences: List<Geofence>? = null
    internal var floorIdentifierKey: String? = null
    internal var currentFloorIdentifier: String? = null

    /**
     * Keyed by floor identifier; the lists only grow here, since neither method in this class
     * removes entries.
     */
    val geofencesByFloor = mutableMapOf<String, MutableList<BuildingGeofence>>()
    private val spatialIndex = GeofenceGeometry()

    internal var updateIntervalMillis: Long = 1_000
    internal var lastUpdateTime: Long = System.currentTimeMillis()

    enum class TrackingState {
        RUNNING, IDLE
    }
    var state: TrackingState = TrackingState.IDLE


    fun checkGeofenceInteractions(location: Location) {
        // On a floor change, exits are reported for the whole previous set before the new floor is
        // checked.
        if (currentFloorIdentifier != location.floorIdentifier) {
            updateRecentGeofences(emptyList())  // Resetea geofences una vez al cambiar de piso
            currentFloorIdentifier = location.floorIdentifier  // Actualiza el piso actual
        }
        // With nothing loaded or no floor on the location, the stored set is left as it is, and
        // nothing is diffed.
        if (geofencesByFloor.isEmpty() || location.floorIdentifier.isNullOrBlank()) {
            state = TrackingState.IDLE
            return
        }
        // The point uses latitude as x and longitude as y.
        val point = Coordinate(location.coordinate.latitude, location.coordinate.longitude)
        // A floor with no entry in the map passes null to polygonsOf.
        val geofencesHashMap = spatialIndex.polygonsOf(geofencesByFloor[location.floorIdentifier])
        val recentlyPositionedGeofences: List<Geofence> = spatialIndex.findGeofencesContaining(point, geofencesHashMap)
        updateRecentGeofences(recentlyPositionedGeofences)
    }


    // Método que actualiza las geovallas recientes y notifica las entradas y salidas
    internal fun updateRecentGeofences(recentlyPositionedGeofences: List<Geofence>) {
        // Example: stored [A, B] and new [B, C] gives onEnteredGeofences([C]) and then
        // onExitedGeofences([B]), and [B, C] is stored. The size test catches a new list that is a
        // subset, such as [A] against [A, B], which containsAll alone would miss.
        when {
            geofences.isNullOrEmpty() -> {
                // Si no hay geovallas previas
                if (recentlyPositionedGeofences.isNotEmpty()) {
                    geofenceListener.onEnteredGeofences(recentlyPositionedGeofences)
                    geofences = recentlyPositionedGeofences
                }
            }
            // Only reached when geofences holds at least one item, which is what the !! below
            // relies on.
            recentlyPositionedGeofences.isEmpty() -> {
                // Si no hay geovallas recientes, notifica la salida
                geofenceListener.onExitedGeofences(geofences!!)
                geofences = recentlyPositionedGeofences
            }
            else -> {
                // Si ambas hay geovallas, actualiza si son diferentes
                if (!geofences!!.containsAll(recentlyPositionedGeofences) || geofences!!.size != recentlyPositionedGeofences.size) {
                    val enteredGeofences = recentlyPositionedGeofences.filterNot { it in geofences!! }
                    val exitedGeofences = geofences!!.filterNot { it in recentlyPositionedGeofences }

                    if (enteredGeofences.isNotEmpty()) {
                        geofenceListener.onEnteredGeofences(enteredGeofences)
                    }
                    if (exitedGeofences.isNotEmpty()) {
                        geofenceListener.onExitedGeofences(exitedGeofences)
                    }
                    geofences = recentlyPositionedGeofences
                }
            }
        }
        state = TrackingState.IDLE
    }


}
