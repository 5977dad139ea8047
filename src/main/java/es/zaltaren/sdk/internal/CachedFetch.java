/*
 * Gets a resource as bytes, parses it with an optional StreamParser and delivers the result to a
 * Handler. The cache strategy and the connectivity state decide whether the cache or the server is
 * used. A server success stores the bytes in the cache and parses a separate copy. Any failure
 * goes through handleError, which serves the cached value when one exists unless the error code is
 * in the 4xx range. handleStream is the single point that runs the parser and reports success or
 * failure.
 */
package es.zaltaren.sdk.internal;

import android.content.Context;

import es.zaltaren.sdk.configuration.network.NetworkOptions;
import es.zaltaren.sdk.utils.Handler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class CachedFetch<T> implements FetchRequest {

    public final HttpClientWrapper apiClient;
    public String url;
    public String cacheKey = null;
    public String requestName;
    public CacheBackend<InputStream> cacheStore = null;
    public StreamParser<? extends T> parser = null;

    public CachedFetch(HttpClientWrapper apiClient, String urlResource, String cacheKey,
                       CacheBackend<InputStream> cacheStore, StreamParser<? extends T> parser, String requestName) {
        this.apiClient = apiClient;
        this.url = urlResource;
        this.cacheKey = cacheKey;
        this.cacheStore = cacheStore;
        this.parser = parser;
        this.requestName = requestName;
    }

    @Override
    public void fetch(Context ctx, String[] args, QueryParams queryParams, FetchOptions fetchOptions, final Handler handler) {
        // With no handler there is nowhere to deliver a result, so nothing is fetched or logged.
        if (handler == null) { return; }
        if (fetchOptions == null) {
            // Missing options are replaced by a default NetworkOptionsHolder, whose cache strategy
            // then drives every choice below.
            NetworkOptionsHolder.Builder builder = new NetworkOptionsHolder.Builder();
            fetchOptions = new NetworkOptionsHolder(builder).applyOptions(null);
        }
        EventTracker.logEvent("Start "+requestName +" - " + fetchOptions.getCacheStrategy().name().toUpperCase(), "time_measurement");

        boolean ignoreCache = fetchOptions.getCacheStrategy() == NetworkOptions.CacheStrategy.IGNORE_CACHE;
        boolean serverFirst = fetchOptions.getCacheStrategy() == NetworkOptions.CacheStrategy.SERVER_FIRST;
        boolean cacheFirst = fetchOptions.getCacheStrategy() == NetworkOptions.CacheStrategy.CACHE_FIRST;

        CachedResult<InputStream> inputStreamCachedResult = null;

        //  Try cache if strategy is different from IGNORE_CACHE
        if (!ignoreCache && cacheKey != null && !cacheKey.isEmpty() && cacheStore != null) {
            // A lookup that finds nothing leaves the result null, which counts the same as having
            // no cache.
            inputStreamCachedResult = cacheStore.get(cacheKey);
        }

        // Expired cache is skipped while connected, unless CACHE_FIRST is set.
        boolean useCache = inputStreamCachedResult != null
                && (cacheFirst || !inputStreamCachedResult.expired || !DeviceUtils.isConnected(ctx));

        // The server is asked when the cache is unusable, and always under SERVER_FIRST. Example:
        // SERVER_FIRST with a fresh cache hit while online still makes the HTTP call, and the
        // cached value is kept only as a fallback. An offline device goes through handleError,
        // which serves the cache.
        if (!useCache || serverFirst) {
            if (DeviceUtils.isConnected(ctx)) {
                EventTracker.logEvent(requestName + " - getting from server", "fetch_info");
                EventTracker.logEvent("Thread pre http call: " + Thread.currentThread().getName(), "thread_info");

                String path;
                if (args != null && args.length > 0) {
                    // The url is a format pattern filled by args. For example, "/items/%s" with
                    // {"7"} gives "/items/7".
                    path = String.format(url, (Object[]) args);
                } else {
                    path = url;
                }
                final CachedResult<InputStream> cachedFallback = inputStreamCachedResult;
                ApiResponse.Callback callback = new ApiResponse.Callback() {
                    @Override
                    public void onSuccess(Object result) {
                        byte[] body = (byte[]) result;
                        EventTracker.logEvent("Thread FetchFile onSuccess: " + Thread.currentThread().getName(), "thread_info");
                        // The store and the parser each get their own ByteArrayInputStream over
                        // the same bytes, so each one reads from the start.
                        final InputStream is = new ByteArrayInputStream(body);

                        // Fill cache
                        if (cacheKey != null && !cacheKey.isEmpty() && cacheStore != null) {
                            cacheStore.put(cacheKey, is, new CacheWriteCallback(CachedFetch.this));
                        }

                        if (handler != null) {
                            InputStream isForUse = new ByteArrayInputStream(body);
                            handleStream(isForUse, handler);
                        }
                    }

                    @Override
                    public void onFailure(es.zaltaren.sdk.error.Error error) {
                        handleError(error, cachedFallback, handler);
                    }
                };
                // Without authenticated credentials no request is made, and the error path may
                // still serve the cached value.
                if (apiClient.credentials.isAuthenticated()) {
                    apiClient.getBytes(path, queryParams, callback);
                    // Returning here means the result arrives only through the callback.
                    return;
                }
                handleError(ErrorFactory.createError("No credentials set"), inputStreamCachedResult, handler);
            } else {
                //No internet
                EventTracker.logEvent(requestName + " - getting from cache; no internet", "fetch_info");
                handleError(ErrorFactory.noInternetError(), inputStreamCachedResult, handler);
            }
        } else {
            // Use cache
            EventTracker.logEvent(requestName + " - getting from cache", "fetch_info");
            handleStream(inputStreamCachedResult.value, handler);
        }
    }

    public final void handleError(es.zaltaren.sdk.error.Error error, CachedResult<InputStream> inputStreamCachedResult, Handler<? super T> handler) {
        if (handler != null) {
            // Client errors (400–499) are reported even when a cached value exists. Any other code
            // with a non-null cached value serves it, even an expired one. Example: 404 calls
            // onFailure, while 500 with a cache hit parses the cached stream.
            if (inputStreamCachedResult == null || inputStreamCachedResult.value == null || (error.getCode() >= 400 && error.getCode() <= 499)) {
                reportError(error, handler);
            } else {
                handleStream(inputStreamCachedResult.value, handler);
            }
        }
    }


    private void reportError(es.zaltaren.sdk.error.Error error, Handler<? super T> handler) {
        EventTracker.logEvent("Error " + requestName, "time_measurement");
        handler.onFailure(error);
    }

    /**
     * A null stream fails with "response is null". A null parser reports success with null and
     * never reads the stream. A parser that returns null fails with "content is null".
     */
    public final void handleStream(InputStream isForUse, Handler<? super T> handler) {
        String message;
        if (isForUse != null) {
            T result = null;
            if (parser == null) {
                EventTracker.logEvent("Finish " + requestName, "time_measurement");
                handler.onSuccess(null);
            } else{
                result = parser.parse(isForUse);
                if(result != null){
                    EventTracker.logEvent("Finish " + requestName, "time_measurement");
                    handler.onSuccess(result);
                }else{
                    message = "content is null";
                    EventTracker.logEvent("Error " + requestName, "time_measurement");
                    handler.onFailure(ZaltarenUtils.internalError(message));
                }
            }
        } else {
            message = "response is null";
            EventTracker.logEvent("Error " + requestName, "time_measurement");
            handler.onFailure(ZaltarenUtils.internalError(message));
        }
    }
}
