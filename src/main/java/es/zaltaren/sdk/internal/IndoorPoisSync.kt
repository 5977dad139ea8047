package es.zaltaren.sdk.internal

import kotlinx.coroutines.runBlocking

internal abstract class IndoorPoisSync : DataSyncTask {
    val dao: IndoorPoiDao = SdkState.indoorPoisWithCategoriesDao()

    override fun save(parsedData: Any?) {
        // parsedData must be a Collection or the cast throws. All POIs are deleted first, so each
        // save replaces the whole set.
        val locations = parsedData as Collection<PoiDMO>
        dao.deleteAll()
        val mapper = runBlocking { PoiCategoriesMapper(locations) }
        dao.insertAll(mapper)
    }

    override fun clear() {
        dao.deleteCategories()
        dao.deleteAll()
    }
}
