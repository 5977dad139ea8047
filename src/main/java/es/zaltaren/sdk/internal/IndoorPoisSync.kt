package es.zaltaren.sdk.internal

import es.zaltaren.sdk.model.cartography.PoiCategory
import kotlinx.coroutines.runBlocking

internal abstract class IndoorPoisSync : DataSyncTask {
    val dao: IndoorPoiDao = SdkState.indoorPoisWithCategoriesDao()

    override fun save(parsedData: Any?) {
        // parsedData must be a Collection or the cast throws. All categories are deleted first, so
        // each save replaces the whole set.
        val categories = parsedData as Collection<PoiCategory>
        dao.deleteCategories()
        dao.insertPoiCategories(runBlocking { categories.domainToRoomPoiCategories() })
    }

    override fun clear() {
        dao.deleteCategories()
        dao.deleteAll()
    }
}
