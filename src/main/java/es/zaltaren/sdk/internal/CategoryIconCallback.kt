/*
 * Counts completions of a batch of category icon downloads that share one counter. It reports
 * exactly once, on the call whose increment brings the count to total.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.model.cartography.PoiCategory
import es.zaltaren.sdk.utils.Handler
import kotlin.jvm.internal.Ref

internal class CategoryIconCallback(
    private val loader: BuildingPrefetcher,
    private val category: PoiCategory,
    private val counter: Ref.IntRef,
    private val total: Int,
    private val callback: Handler<String>
) : Handler<String> {

    override fun onSuccess(result: String) {
        // With total 3 and one failure, the third completion reports that recorded error instead
        // of success.
        if (++counter.element == total) {
            loader.lastError?.let { lastError ->
                callback.onFailure(lastError)
            } ?: callback.onSuccess("Poi categories downloaded")
        }
    }

    override fun onFailure(error: Error) {
        loader.recordError(error)
        if (++counter.element == total) callback.onFailure(loader.lastError!!)
    }
}
