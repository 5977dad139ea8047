package es.zaltaren.sdk.internal

import es.zaltaren.sdk.utils.Handler

/**
 * Goes on with the prefetch once the floor images are downloaded or failed.
 */
internal class FloorImagesHandler(
    private val prefetcher: BuildingPrefetcher,
    private val identifiers: MutableList<String>,
    private val networkOptions: FetchOptions,
    private val callback: Handler<String>
) : Handler<Any> {

    override fun onSuccess(result: Any) {
        prefetcher.prefetchBuilding(identifiers, networkOptions, callback)
    }

    /**
     * The error is recorded, then the prefetch goes on just as on success.
     */
    override fun onFailure(error: es.zaltaren.sdk.error.Error) {
        prefetcher.recordError(error)
        prefetcher.prefetchBuilding(identifiers, networkOptions, callback)
    }
}
