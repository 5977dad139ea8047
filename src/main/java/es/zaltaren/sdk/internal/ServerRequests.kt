package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.utils.Handler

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

/** Hands the server's answer (its text) to the handler. */
internal open class EndpointCallback(val request: EndpointRequest, val handler: Handler<Any?>) :
    ApiResponse.ApiResultListener {
    override fun onSuccess(result: Any?) = handler.onSuccess(result)

    override fun onFailure(error: Error) = handler.onFailure(error)
}

/** The stored width comes back as the answer to the PUT of body. */
internal class RailWidthCallback(request: RailWidthRequest, handler: Handler<Any?>, val body: String) :
    EndpointCallback(request, handler) {
    override fun onSuccess(result: Any?) = handler.onSuccess(RailWidthParser().parse(result as String))
}

internal class PatchCallback(request: MarkedPatchRequest, handler: Handler<Any?>) : EndpointCallback(request, handler)

internal class UploadCallback(request: UploadRequest, handler: Handler<Any?>) : EndpointCallback(request, handler)

/** The logout's answer is ignored: the caller learns only that it was sent, or its error. */
internal class LogoutCallback(val repository: BuildingRepository, val handler: Handler<Any?>) : Handler<Any?> {
    override fun onSuccess(result: Any?) = handler.onSuccess(result)

    override fun onFailure(error: Error) = handler.onFailure(error)
}
