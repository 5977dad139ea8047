/*
 * Reports the end of a POI category icon load to the caller. Success sends a fixed message, and a
 * failure is recorded on the prefetcher before it is forwarded.
 */
package es.zaltaren.sdk.internal

import android.graphics.Bitmap
import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.utils.Handler

internal class PoiCategoryIconHandler(
        private val callback: Handler<String>,
        private val prefetcher: BuildingPrefetcher
) : Handler<Any> {

    override fun onSuccess(o: Any) {
        // The cast only checks the type. The bitmap is not passed on.
        val icon = o as Bitmap
        callback.onSuccess("poiCategory icons obtained")
    }

    override fun onFailure(error: Error) {
        BuildingPrefetcher.recordError(prefetcher, error)
        callback.onFailure(error)
    }

}
