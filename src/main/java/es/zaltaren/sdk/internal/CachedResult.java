/*
 * Holds a cached value with a flag that is false unless the second constructor sets it.
 */
package es.zaltaren.sdk.internal;

public final class CachedResult<T> {
    public T value;
    public boolean expired = false;

    public CachedResult(T value) {
        this.value = value;
    }

    public CachedResult(T value, boolean expired) {
        this.value = value;
        this.expired = expired;
    }
}
