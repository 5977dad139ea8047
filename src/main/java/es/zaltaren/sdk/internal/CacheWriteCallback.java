/*
 * Logs each cache-write outcome as a fetch_info event named after the request, such as "pois -
 * cached" for a request named "pois"; CachedDataFetch builds one from its own request name.
 */
package es.zaltaren.sdk.internal;

/**
 * Logs the outcome of the cache write of a fetch.
 */
public class CacheWriteCallback implements CacheCallback {

    public final String requestName;

    public CacheWriteCallback(CachedFetch<?> request) {
        this(request.requestName);
    }

    public CacheWriteCallback(String requestName) {
        this.requestName = requestName;
    }

    @Override
    public void onSuccess() {
        EventTracker.logEvent(requestName + " - cached", "fetch_info");
    }

    @Override
    public void onFailure() {
        EventTracker.logEvent(requestName + " - cache write failed", "fetch_info");
    }
}
