/*
 * Stores a parsed POI list in the local database for a sync task. Each Poi becomes a RoomPoi row
 * tagged with the current account identifier, with its position copied into nested RoomPoint,
 * GeoPosition and CartesianPosition records. save replaces all POIs, while clear also drops the
 * categories.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.model.cartography.Poi

import java.util.ArrayList

internal abstract class PoiRepository : DataSyncTask {

    /**
     * Fetched from SdkState once, when the repository is constructed, and then used by both save
     * and clear.
     */
    val poiDao: IndoorPoiDao = SdkState.indoorPoisWithCategoriesDao()

    /**
     * Replaces every stored POI with the parsed set; an empty collection leaves none. Unlike
     * clear, categories are kept. parsedData must be a collection, and element types are not
     * checked at the cast.
     */
    override fun save(parsedData: Any?) {
        // The cast runs before deleteAll, so a null or non-collection input throws before any
        // stored row is deleted.
        @Suppress("UNCHECKED_CAST") val parsedPois: Collection<Poi> = parsedData as Collection<Poi>
        poiDao.deleteAll()
        // Sized to the input, so 300 POIs, for example, fill the list without it regrowing.
        val roomPoiList: MutableList<RoomPoi> =
            ArrayList(parsedPois.size)
        for (poi: Poi in parsedPois) {
            val roomPoi = RoomPoi(
                accountIdentifier = RoomConstants.accountIdentifier,
                poiIdentifier = poi.identifier,
                name = poi.name,
                infoHtml = poi.infoHtml,
                poiCategoryIdentifier = poi.categoryIdentifier,
                poiCategoryIdentifiers = poi.categoryIdentifiers,
                position = RoomPoint(
                    buildingIdentifier = poi.position.buildingIdentifier,
                    floorIdentifier = poi.position.floorIdentifier,
                    coordinate = GeoPosition(
                        latitude = poi.position.coordinate.latitude,
                        longitude = poi.position.coordinate.longitude,
                    ),
                    cartesianCoordinate = CartesianPosition(
                        x = poi.position.cartesianCoordinate.x,
                        y = poi.position.cartesianCoordinate.y,
                    ),
                ),
                customFields = poi.customFields
            )
            roomPoiList.add(roomPoi)
        }
        // All rows are written in one insertAll call, after every POI has been converted.
        poiDao.insertAll(roomPoiList)
    }

    override fun clear() {
        poiDao.deleteAll()
        poiDao.deleteCategories()
    }
}
