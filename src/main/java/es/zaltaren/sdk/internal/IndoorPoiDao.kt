/*
 * Declares the storage calls for an account's POIs and POI categories: lookups by account, POI or
 * building identifier, bulk inserts taking collections, and deletes that take no identifiers.
 */
package es.zaltaren.sdk.internal

/**
 * POIs (`indoor_pois`) and POI categories (`poi_categories`) of an account.
 */
internal interface IndoorPoiDao {
    fun findPoi(accountIdentifier: String?, poiIdentifier: String?): RoomPoi?
    fun findByBuilding(accountIdentifier: String?, buildingIdentifier: String?): List<RoomPoi>
    fun insertAll(pois: Collection<RoomPoi>)
    fun deleteAll()
    fun getPoiCategories(accountIdentifier: String?): List<RoomPoiCategory>
    fun getPoiCategoriesByIds(accountIdentifier: String?, identifiers: Collection<String?>): List<RoomPoiCategory>
    fun insertPoiCategories(categories: Collection<RoomPoiCategory>)
    fun deleteCategories()
}
