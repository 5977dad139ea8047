/*
 * Wraps a string callback for building-info prefetching. Each outcome is logged as a fetch_info
 * event. Success reaches the caller as a fixed message, and failure passes on the same error.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.utils.Handler

class BuildingsPrefetchHandler(private val callback: Handler<String>) :
    Handler<String> {
    override fun onSuccess(obtained: String) {
        EventTracker.logEvent("Buildings info prefetched correctly", "fetch_info")
        // The obtained string is dropped, so the caller receives this fixed text instead.
        callback.onSuccess("Info downloaded correctly");
    }

    override fun onFailure(error: Error) {
        // On failure the caller is told before the event is logged, the reverse of the success
        // order.
        callback.onFailure(error)
        EventTracker.logEvent("Buildings info prefetch failed. Error: $error", "fetch_info")
    }
}
