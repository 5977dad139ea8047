package es.zaltaren.sdk.internal

import es.zaltaren.sdk.utils.Handler

/**
 * Goes on with the prefetch of the buildings whether the previous step succeeded or not.
 */
internal class BuildingSelectorGeofencesHandler(
    private val modelLoader: BuildingPrefetcher,
    private val identifiers: MutableList<String>,
    private val fetchOptions: FetchOptions,
    private val callback: Handler<String>
) : Handler<Any> {


    override fun onSuccess(result: Any) {
        modelLoader.prefetchBuildings(identifiers, fetchOptions, callback)
    }

    /**
     * The error is recorded, then prefetching goes on with the same identifiers, just as on
     * success, so one failed step does not stop the chain.
     */
    override fun onFailure(error: es.zaltaren.sdk.error.Error) {
        modelLoader.recordError(error)
        modelLoader.prefetchBuildings(identifiers, fetchOptions, callback)
    }
}
