/*
 * Wraps another string handler: any success data is replaced with a fixed confirmation message,
 * and failures pass through unchanged.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.utils.Handler

internal class InfoDownloadHandler(
    private val delegate: Handler<String>
) : Handler<String> {
    override fun onSuccess(data: String?) {
        delegate.onSuccess("Info downloaded correctly")
    }

    override fun onFailure(error: Error) {
        delegate.onFailure(error)
    }
}
