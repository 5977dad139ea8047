package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.utils.Handler
import org.json.JSONException

// The requests that write to the server, and the callbacks that hand their answers on.

/** A request to one endpoint; urlBuilder fills the endpoint's path. */
internal open class EndpointRequest(
    val client: HttpClientWrapper,
    val urlBuilder: PoiCacheConfig.Endpoint,
    val resourcePath: String?
)

internal class RailWidthRequest(client: HttpClientWrapper, endpoint: PoiCacheConfig.Endpoint, resourcePath: String?) :
    EndpointRequest(client, endpoint, resourcePath)

internal class MarkedPatchRequest(client: HttpClientWrapper, endpoint: PoiCacheConfig.Endpoint, resourcePath: String?) :
    EndpointRequest(client, endpoint, resourcePath)

internal class UploadRequest(client: HttpClientWrapper, endpoint: PoiCacheConfig.Endpoint, resourcePath: String?) :
    EndpointRequest(client, endpoint, resourcePath)

/** Hands the server's answer (its text, converted) to the handler. */
internal open class EndpointCallback<T>(
    val request: EndpointRequest,
    val handler: Handler<in T>,
    private val convert: (String) -> T
) : ApiResponse.ApiResultListener {
    override fun onSuccess(result: Any?) {
        val converted = try {
            convert(result as String)
        } catch (e: JSONException) {
            return handler.onFailure(ErrorFactory.fromJsonException(e))
        }
        handler.onSuccess(converted)
    }

    override fun onFailure(error: Error) = handler.onFailure(error)
}

/** The stored width comes back as the answer to the PUT of body. */
internal class RailWidthCallback(request: RailWidthRequest, handler: Handler<in Float>, val body: String) :
    EndpointCallback<Float>(request, handler, { RailWidthParser().parse(it) })

internal class PatchCallback(request: MarkedPatchRequest, handler: Handler<in String>) :
    EndpointCallback<String>(request, handler, { it })

internal class UploadCallback(request: UploadRequest, handler: Handler<in ByteArray>) :
    EndpointCallback<ByteArray>(request, handler, { it.toByteArray() })

/** The logout's answer is ignored: the caller learns that it was done (true), or its error. */
internal class LogoutCallback(val repository: BuildingRepository, val handler: Handler<in Boolean>) : Handler<Any?> {
    override fun onSuccess(result: Any?) = handler.onSuccess(true)

    override fun onFailure(error: Error) = handler.onFailure(error)
}
