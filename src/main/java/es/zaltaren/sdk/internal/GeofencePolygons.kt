package es.zaltaren.sdk.internal

internal class GeofencePolygons(
    geofences: List<BuildingGeofence>,
    private val geofencePolygonUtils: PolygonIndex
) {
    /**
     * Keyed by geofence, so its equals and hashCode decide whether two geofences share one entry.
     */
    private val polygons = hashMapOf<BuildingGeofence, ye.a0_2>()

    init {
        if (geofences.isNotEmpty()) {
            val polygonFactory = ye.r_2()
            for (geofence in geofences) {
                val coordinates = mutableListOf<ye.a_2>()
                geofence.coordinates.forEach { coordinate ->
                    coordinates.add(
                        ye.a_2(
                            coordinate.latitude,
                            coordinate.longitude
                        )
                    )
                }
                // A geofence with no coordinates gets no polygon entry.
                if (coordinates.isNotEmpty()) {
                    val polygon = polygonFactory.h(coordinates.toTypedArray())
                    polygons.put(geofence, polygon)
                }
            }
        }
    }
}
