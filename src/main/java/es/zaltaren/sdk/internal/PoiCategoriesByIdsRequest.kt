/*
 * Loads the stored POI categories of one account, restricted to the given ids, and maps them to
 * PoiCategory objects.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.model.cartography.PoiCategory
import org.json.JSONException

internal class PoiCategoriesByIdsRequest(val accountIdentifier: String, private val ids: Collection<String?>) : IndoorPoisSync() {
    @Throws(JSONException::class)
    override fun load(): DbResponse<Collection<PoiCategory>> {
        val result = dao.getPoiCategoriesByIds(accountIdentifier, ids)
        // The second DbResponse argument is false whenever no stored row matched the ids, and true
        // as soon as one did.
        return DbResponse(PoiCategoryMapper.toPoiCategories(result), result.isNotEmpty())
    }
}
