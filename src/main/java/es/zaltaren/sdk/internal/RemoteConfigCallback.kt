package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.utils.Handler

/**
 * Ends the remote configuration reload that follows each access token fetch. The fetcher has
 * already stored the values for the current account, so only the outcome is logged; the token
 * listener was answered before the reload started and is not called again.
 */
internal class RemoteConfigCallback(tokenListener: ApiResponse.ApiResultListener) :
    Handler<List<RemoteConfigurationValue>> {

    override fun onSuccess(result: List<RemoteConfigurationValue>?) {
        EventTracker.logEvent("Remote config reloaded: ${result?.size ?: 0} values", "remote_config")
    }

    override fun onFailure(error: Error) {
        EventTracker.logEvent("Remote config reload failed: ${error.message}", "remote_config")
    }
}
