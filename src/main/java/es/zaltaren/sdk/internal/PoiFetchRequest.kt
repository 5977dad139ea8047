/*
 * Loads at most one point of interest by account and identifier from a local DAO and maps the
 * stored entity into the public Poi model. The stored position becomes a Point with both
 * geographic and cartesian coordinates. The builder then copies the identifier, name, HTML info,
 * categories and custom fields.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.model.cartography.Poi
import es.zaltaren.sdk.model.cartography.Point
import es.zaltaren.sdk.model.location.CartesianCoordinate
import es.zaltaren.sdk.model.location.Coordinate

internal class PoiFetchRequest(
    private val accountIdentifier: String,
    private val poiId: String
) : PoiRepository() {
    override fun load(): DbResponse<Collection<Poi>> {
        val poiEnt = poiDao.findPoi(accountIdentifier, poiId)
        val poiList = if (poiEnt != null) {
            val point = Point(
                poiEnt.position.buildingIdentifier,
                poiEnt.position.floorIdentifier,
                Coordinate(poiEnt.position.coordinate.latitude, poiEnt.position.coordinate.longitude),
                CartesianCoordinate(
                    poiEnt.position.cartesianCoordinate.x,
                    poiEnt.position.cartesianCoordinate.y
                )
            )
            val poi = Poi.Builder(point)
                .identifier(poiEnt.poiIdentifier)
                .name(poiEnt.name)
                .infoHtml(poiEnt.infoHtml)
                .categoryIdentifier(poiEnt.poiCategoryIdentifier)
                .categoryIdentifiers(poiEnt.poiCategoryIdentifiers)
                .customFields(poiEnt.customFields)
                .build()
            listOf(poi)
        } else {
            emptyList()
        }
        // The flag is true only when a row was found, so an absent POI yields an empty list with
        // false.
        return DbResponse(poiList, poiEnt != null)
    }
}
