package es.zaltaren.sdk.internal;

/**
 * Outcome of a cache write.
 */
public interface CacheCallback {

    void onSuccess();

    void onFailure();
}
