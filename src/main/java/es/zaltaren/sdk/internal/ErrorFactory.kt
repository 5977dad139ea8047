/*
 * Turns communication-layer failures into Error values. Every factory starts from newBuilder, so
 * each error is in the COMMUNICATION domain unless it is then replaced, as fromException does. The
 * private build sets only a code and a message.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error
import org.json.JSONException
import java.io.IOException

/**
 * Builds the errors of the communication layer. An HTTP error keeps the response status as its
 * code, so callers can tell client errors (400-499) from the others.
 */
internal object ErrorFactory {
    /**
     * These codes have four digits, so they stay outside the 100-599 range of HTTP status codes
     * that fromHttpResponse uses as codes.
     */
    const val NO_CREDENTIALS = 4010
    const val NO_INTERNET = 4001
    const val NETWORK = 4002
    const val PARSING = 4012

    @JvmStatic
    fun newBuilder(): ZaltarenError.Builder = ZaltarenError.Builder().apply {
        domain = Error.Domain.COMMUNICATION
    }

    @JvmStatic
    fun createError(message: String?): Error = build(NO_CREDENTIALS, message)

    @JvmStatic
    fun noInternetError(): Error = build(NO_INTERNET, "No internet connection")

    @JvmStatic
    fun fromIOException(e: IOException): Error = build(NETWORK, e.message ?: e.toString())

    @JvmStatic
    fun fromHttpResponse(code: Int, url: String, method: String, message: String?): Error =
        newBuilder().let {
            it.code = code
            // For example, code 404, method GET, url /x and message Not Found give "GET /x failed:
            // 404 Not Found"; a null message shows as "null".
            it.message = "$method $url failed: $code $message"
            it.extras.putString("DETAILED_MESSAGE", message)
            ZaltarenError(it)
        }

    @JvmStatic
    fun fromJsonException(e: JSONException): Error = build(PARSING, e.message)

    @JvmStatic
    fun fromException(e: Exception): Error = newBuilder().let {
        // Replaces the COMMUNICATION domain set by newBuilder, and sets no code.
        it.domain = Error.Domain.INTERNAL
        it.message = e.message ?: e.toString()
        ZaltarenError(it)
    }

    private fun build(code: Int, message: String?): Error = newBuilder().let {
        it.code = code
        it.message = message
        ZaltarenError(it)
    }
}
