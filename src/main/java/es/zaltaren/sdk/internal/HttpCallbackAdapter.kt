package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error
import okhttp3.Response

/**
 * Hands the body of a response, as bytes, to the request's callback.
 */
internal class HttpCallbackAdapter(callback: ApiResponse<Any?>) :
    HttpResponseCallback<Any?, ApiResponse<Any?>>(callback) {

    override fun parseResponse(response: Response): Any? = response.body?.bytes() ?: ByteArray(0)

    override fun onSuccess(result: Any?) = callback.onSuccess(result)

    override fun onFailure(error: Error) = callback.onFailure(error)
}
