/*
 * Decides per call whether to answer from the cache or the server, then parses, stores and
 * delivers the result. A call goes through execute, which reads the cache once with readCache. It
 * then either returns the cached value or calls the server with getBytes. The server's answer goes
 * to handleResponse, and any failure goes to handleError. Both get the same cached snapshot, so a
 * server failure can fall back to it.
 */
package es.zaltaren.sdk.internal

import android.content.Context
import es.zaltaren.sdk.configuration.network.NetworkOptions.CacheStrategy
import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.utils.Handler
import java.io.ByteArrayInputStream
import org.json.JSONException

/**
 * A request to one of the server's endpoints whose parsed result is cached: in the database when
 * there is a dbTask (the JSON file then only dates the entry), else as the response's JSON file
 * under resourcePath. The cache strategy decides as in CachedFetch.
 */
internal class CachedDataFetch(
    val client: HttpClientWrapper,
    val endpoint: PoiCacheConfig.Endpoint,
    val resourcePath: String?,
    val cache: JsonFileCache?,
    val dbTask: DataSyncTask?,
    val converter: ResultConverter,
    val parser: JsonParserBase<*>?,
    val requestName: String
) : FetchRequest<Any?> {

    override fun fetch(
        context: Context, pathParams: Array<String>?, queryParams: QueryParams,
        options: FetchOptions?, handler: Handler<Any?>?
    ) = execute(context, pathParams, queryParams, options, handler)

    fun execute(
        context: Context, pathParams: Array<String>?, queryParams: QueryParams,
        options: FetchOptions?, handler: Handler<Any?>?
    ) {
        // Without a handler nothing happens: no event is logged, no cache is read and no request
        // is sent.
        handler ?: return
        val strategy = (options ?: NetworkOptionsHolder()).cacheStrategy
        EventTracker.logEvent("Start $requestName - ${strategy.name}", "time_measurement")
        // IGNORE_CACHE skips the read entirely, so a later server error has no cached value to
        // fall back to.
        val cached = if (strategy == CacheStrategy.IGNORE_CACHE) null else readCache()
        val connected = DeviceUtils.isConnected(context)
        // For example, an expired cached value while online counts only under CACHE_FIRST. Any
        // cached value counts while offline or while it has not expired.
        val useCache = cached != null &&
                (strategy == CacheStrategy.CACHE_FIRST || !cached.expired || !connected)
        // SERVER_FIRST always goes on toward the server. Its cached value serves only through
        // handleError.
        if (useCache && strategy != CacheStrategy.SERVER_FIRST) {
            EventTracker.logEvent("$requestName - getting from cache", "fetch_info")
            handler.onSuccess(cached!!.value)
            return
        }
        // Offline with a cached value is normally answered above; this path delivers that value
        // through handleError under SERVER_FIRST, or fails when nothing is cached.
        if (!connected) {
            EventTracker.logEvent("$requestName - getting from cache; no internet", "fetch_info")
            handleError(ErrorFactory.noInternetError(), cached, handler)
            return
        }
        if (!client.credentials.isAuthenticated) {
            handleError(ErrorFactory.createError("No credentials set"), cached, handler)
            return
        }
        EventTracker.logEvent("$requestName - getting from server", "fetch_info")
        val callback = object : ApiResponse.Callback {
            // getBytes delivers the raw body, so the cast gives the bytes that handleResponse
            // parses and caches.
            override fun onSuccess(result: Any?) = handleResponse(result as ByteArray, cached, handler)

            override fun onFailure(error: Error) = handleError(error, cached, handler)
        }
        // Null path params build the URL with no path arguments.
        client.getBytes(endpoint.buildUrl(*(pathParams ?: emptyArray())), queryParams, callback)
    }

    /**
     * The cached result, expired when its JSON file is (or is missing); null when nothing usable
     * is stored.
     */
    private fun readCache(): CachedResult<Any?>? {
        // The file entry is consulted only when both a resource path and a file cache are set.
        val file = if (resourcePath != null && cache != null) cache.get(resourcePath) else null
        if (dbTask != null) {
            // With a database task the file's stream is closed unread: only its expiry is used,
            // and a missing file makes the entry count as expired.
            file?.value?.close()
            val stored = dbTask.load()
            return if (stored.hasData) CachedResult(stored.data, file?.expired ?: true) else null
        }
        file ?: return null
        // A file that fails to convert or parse counts as a miss, not an error.
        val value = parse(converter.parse(file.value)) ?: return null
        return CachedResult(value, file.expired)
    }

    private fun parse(text: String?): Any? = try {
        if (text == null || parser == null) null else parser.parse(text)
    } catch (e: JSONException) {
        null
    }

    private fun handleResponse(body: ByteArray, cached: CachedResult<Any?>?, handler: Handler<Any?>) {
        // Without a parser the body is neither parsed nor cached, and the handler gets null.
        if (parser == null) {
            EventTracker.logEvent("Finish $requestName", "time_measurement")
            handler.onSuccess(null)
            return
        }
        val parsed = parse(converter.parse(ByteArrayInputStream(body)))
        if (parsed == null) {
            handleError(ZaltarenUtils.internalError("content is null"), cached, handler)
            return
        }
        // The raw body bytes are cached, not the parsed value, so readCache parses them again on a
        // later read.
        if (resourcePath != null && cache != null) {
            cache.put(resourcePath, ByteArrayInputStream(body), CacheWriteCallback(requestName))
        }
        // With a database task the handler gets what load returns after the save, not the freshly
        // parsed object.
        val result = if (dbTask != null) {
            dbTask.save(parsed)
            dbTask.load().data
        } else parsed
        EventTracker.logEvent("Finish $requestName", "time_measurement")
        handler.onSuccess(result)
    }

    /**
     * Falls back to the cached result unless there is none or the error is a client error
     * (400-499).
     */
    private fun handleError(error: Error, cached: CachedResult<Any?>?, handler: Handler<Any?>) {
        // For example, a 404 with a cached value still fails, while a 503 with a cached value
        // succeeds with that value and logs no error event.
        if (cached == null || error.code in 400..499) {
            EventTracker.logEvent("Error $requestName", "time_measurement")
            handler.onFailure(error)
        } else {
            handler.onSuccess(cached.value)
        }
    }
}
