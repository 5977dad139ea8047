/*
 * Converts domain POI categories to Room rows in parallel on the Default dispatcher, returning
 * them in the input's order once all conversions finish.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.model.cartography.PoiCategory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun Collection<PoiCategory>.domainToRoomPoiCategories():
    List<RoomPoiCategory> = coroutineScope {
    map { domainPoiCategory ->
        async(Dispatchers.Default) {
            domainPoiCategory.toRoomPoiCategory()
        }
    }.awaitAll()
}
