package es.zaltaren.sdk.internal

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * Base class for requests that asynchronously process the response of an HTTP request. Extend and
 * implement abstract method `parseResponse()` to obtain desired result type.
 * @param T the expected result type.
 * @param K the expected callback type.
 */
internal abstract class HttpResponseCallback<T, K : ApiResponse<T>>
/**
 * Instance a new HttpResponseCallback with the provided callback.
 * @param callback notifies when the API operation completes.
 */
constructor(
        /**
         * Upon request completion, notifies the result of the operation.
         */
        val callback: K) : Callback, ApiResponse<T> {

    override fun onFailure(call: Call, e: IOException) {
        // Transport failures, where no HTTP response arrived, are mapped through ErrorFactory.
        callback.onFailure(ErrorFactory.fromIOException(e))
    }

    override fun onResponse(call: Call, response: Response) {
        // A 304 Not Modified is not treated as a failure, so parseResponse also receives 304
        // responses, which carry no body.
        if (!response.isSuccessful && response.code != 304) {
            response.close()
            callback.onFailure(
                    ErrorFactory.fromHttpResponse(response.code,
                            call.request()
                                    .url
                                    .toString(),
                            call.request()
                                    .method,
                            response.message))
            return
        }
        // Only an IOException from parsing becomes a failure callback. Any other exception is left
        // to propagate to OkHttp.
        try {
            val parsed = parseResponse(response)
            response.close()
            callback.onSuccess(parsed)
        } catch (exception: IOException) {
            response.close()
            callback.onFailure(ErrorFactory.fromIOException(exception))
        }

    }

    /**
     * Given the data returned by a request, instance the result object.
     * @param response the raw network response.
     * @return the result of the request upon success.
     * @throws IOException if the response cannot be accessed.
     */
    @Throws(IOException::class)
    abstract fun parseResponse(response: Response): T
}
