/*
 * Continuation for a building fetch: on either success or failure it moves on to
 * prefetchBuildingSelectorGeofences with the same buildings, identifiers, options and callback,
 * recording the error first on failure.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.model.cartography.Building
import es.zaltaren.sdk.utils.Handler

internal class BuildingsResultHandler(
    private val prefetcher: BuildingPrefetcher,
    val buildings: List<Building>,
    private val identifiers: MutableList<String>,
    private val params: FetchOptions,
    private val callback: Handler<String>
) : es.zaltaren.sdk.utils.Handler<List<*>?> {

    /**
     * The list passed in is ignored; the buildings given at construction are used instead.
     */
    override fun onSuccess(buildings: List<*>?) {
        prefetcher.prefetchBuildingSelectorGeofences(
            this.buildings, identifiers, params, callback
        )
    }

    override fun onFailure(error: Error) {
        prefetcher.recordError(error)
        prefetcher.prefetchBuildingSelectorGeofences(
            this.buildings, identifiers, params, callback
        )
    }
}
