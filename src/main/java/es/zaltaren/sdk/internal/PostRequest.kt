package es.zaltaren.sdk.internal

import es.zaltaren.sdk.utils.Handler

/**
 * A POST of a JSON body to an endpoint; its path arguments fill the endpoint's template and the
 * server's answer (its text) goes to the handler.
 */
internal class PostRequest(client: HttpClientWrapper, endpoint: PoiCacheConfig.Endpoint, resourcePath: String?) :
    EndpointRequest(client, endpoint, resourcePath) {

    fun send(body: String?, args: Array<String>, handler: Handler<Any?>) =
        client.sendJsonRequest("POST", urlBuilder.buildUrl(*args), body, EndpointCallback<Any?>(this, handler) { it })
}
