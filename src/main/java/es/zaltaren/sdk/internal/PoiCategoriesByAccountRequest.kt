/*
 * Loads an account's stored POI categories through the IndoorPoisSync dao and maps them to
 * PoiCategory objects.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.model.cartography.PoiCategory
import org.json.JSONException

internal class PoiCategoriesByAccountRequest(val accountIdentifier: String) : IndoorPoisSync() {
    @Throws(JSONException::class)
    override fun load(): DbResponse<Collection<PoiCategory>> {
        val result = dao.getPoiCategories(accountIdentifier)
        // The second DbResponse argument is true only when the query returned at least one row.
        return DbResponse(PoiCategoryMapper.toPoiCategories(result), result.isNotEmpty())
    }
}
