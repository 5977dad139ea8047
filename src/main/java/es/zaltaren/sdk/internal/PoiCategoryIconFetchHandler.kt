/*
 * Second stage of fetching a POI category icon. Once the first load yields a bitmap, it asks the
 * building loader again for the same category's icon with the flag set to true. The result goes to
 * PoiCategoryIconHandler, which reports to the same callback.
 */
package es.zaltaren.sdk.internal

import android.graphics.Bitmap
import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.model.cartography.PoiCategory
import es.zaltaren.sdk.utils.Handler

internal class PoiCategoryIconFetchHandler(
        private val category: PoiCategory,
        private val fetchOptions: FetchOptions,
        private val callback: Handler<String>,
        private val prefetcher: BuildingPrefetcher
) : Handler<Any> {

    override fun onSuccess(o: Any) {
        // The cast throws if the result is not a Bitmap. The bitmap itself is not used afterwards.
        val bitmap = o as Bitmap
        val repository = SdkState.buildingLoader
        val handler = PoiCategoryIconHandler(callback, prefetcher)
        repository.loadPoiCategoryIcon(
                category, true, fetchOptions, handler, ImageBitmapParser()
        )
    }

    override fun onFailure(error: Error) {
        // The error is recorded on the prefetcher before the caller is told.
        BuildingPrefetcher.recordError(prefetcher, error)
        callback.onFailure(error)
    }

}
