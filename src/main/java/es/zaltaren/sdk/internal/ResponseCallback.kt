package es.zaltaren.sdk.internal

import okhttp3.Response

/**
 * Hands the body of a response to the listener as text; a response without a body (a 304) gives
 * "".
 */
internal class ResponseCallback(listener: ApiResponse.ApiResultListener) :
    HttpResponseCallback<Any, ApiResponse.ApiResultListener>(listener) {

    override fun parseResponse(response: Response): Any = response.body?.string() ?: ""

    override fun onSuccess(result: Any) = callback.onSuccess(result)

    override fun onFailure(error: es.zaltaren.sdk.error.Error) = callback.onFailure(error)
}
