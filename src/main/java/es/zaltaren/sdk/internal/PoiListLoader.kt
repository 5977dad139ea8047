/*
 * Loads the POIs of one building for one account from the local database and rebuilds each row as
 * a Poi model. load() reads poiDao.findByBuilding, copies position, coordinates and descriptive
 * fields into Poi.Builder, and wraps the list in a DbResponse.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.model.cartography.Poi
import es.zaltaren.sdk.model.cartography.Point
import es.zaltaren.sdk.model.location.CartesianCoordinate
import es.zaltaren.sdk.model.location.Coordinate

internal class PoiListLoader(
    val accountIdentifier: String, val buildingId: String
) : PoiRepository() {
    override fun load(): DbResponse<Collection<Poi>> {
        val fromDb = poiDao.findByBuilding(accountIdentifier, buildingId)
        val pois: MutableCollection<Poi> =
            ArrayList(fromDb.size)

        for (poi in fromDb) {
            pois.add(
                Poi.Builder(
                    Point(
                        poi.position.buildingIdentifier,
                        poi.position.floorIdentifier,
                        Coordinate(
                            poi.position.coordinate.latitude,
                            poi.position.coordinate.longitude
                        ),
                        CartesianCoordinate(
                            poi.position.cartesianCoordinate.x,
                            poi.position.cartesianCoordinate.y
                        )
                    )
                )
                    .identifier(poi.poiIdentifier)
                    .name(poi.name)
                    .infoHtml(poi.infoHtml)
                    .categoryIdentifier(poi.poiCategoryIdentifier)
                    .categoryIdentifiers(poi.poiCategoryIdentifiers)
                    .customFields(poi.customFields)
                    .build()
            )
        }
        // The flag is true only when at least one row was found; an empty result gives an empty
        // list with false.
        return DbResponse(pois, !fromDb.isEmpty())
    }
}
