package es.zaltaren.sdk.configuration.network;

/**
 * How a request uses the cache and whether images are preloaded; null leaves the SDK's default.
 */
public interface NetworkOptions {

    enum CacheStrategy {
        /** Cached data while it is fresh or the device is offline. */
        TIMED_CACHE,
        /** Never the cache. */
        IGNORE_CACHE,
        /** The server while online. */
        SERVER_FIRST,
        /** Any cached data. */
        CACHE_FIRST
    }

    CacheStrategy getCacheStrategy();

    Boolean getPreloadImages();
}
