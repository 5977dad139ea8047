package es.zaltaren.sdk.internal

/**
 * A cache that can drop everything it holds.
 */
internal interface ClearableCache {
    fun clear()
}
