package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.utils.Handler

class BuildingsPrefetchHandler(private val callback: Handler<String>) :
    Handler<String> {
    override fun onSuccess(obtained: String) {
        var message = "Buildings info prefetched correctly"
        EventTracker.logEvent(message,"fetch_info")
        callback.onSuccess("Info downloaded correctly");
    }

    /**
     * Failure is reported to the caller before it is logged, while success is logged first.
     */
    override fun onFailure(error: Error) {
        callback.onFailure(error)
        var message = "Buildings info prefetch failed. Error: $error"
        EventTracker.logEvent(message,"fetch_info")
    }
}
