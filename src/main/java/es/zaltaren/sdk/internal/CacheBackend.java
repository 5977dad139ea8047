package es.zaltaren.sdk.internal;

import java.io.File;

/**
 * A store of entries by key. get returns null on a miss; put schedules the write and reports its
 * outcome to the callback.
 */
public interface CacheBackend<T> {

    CachedResult<T> get(String key);

    boolean put(String key, T value, CacheCallback storeCallback);

    File getCacheDir();

    default void register() {
    }
}
