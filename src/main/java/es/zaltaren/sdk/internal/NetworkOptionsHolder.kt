/*
 * Holds the cache strategy and the image preloading flag used as fetch options, starting from
 * TIMED_CACHE with preloading on. Callers create one, usually from a default Builder, and call
 * applyOptions to override the defaults with whatever a NetworkOptions sets. It can be written to
 * a Parcel and rebuilt by Creator, which reads the same two values in the same order.
 */
package es.zaltaren.sdk.internal

import android.os.Parcel
import android.os.Parcelable
import es.zaltaren.sdk.configuration.network.NetworkOptions
import es.zaltaren.sdk.configuration.network.NetworkOptions.CacheStrategy

/**
 * Network options used by the requests, with defaults for the values not given.
 */
internal class NetworkOptionsHolder : FetchOptions {
    private var cacheStrategy: CacheStrategy = CacheStrategy.TIMED_CACHE
    private var preloadImages = true

    constructor()
    constructor(builder: Builder) {
        cacheStrategy = builder.cacheStrategy
        preloadImages = builder.isPreloadImages
    }

    override fun getCacheStrategy(): CacheStrategy {
        return cacheStrategy
    }

    override fun getPreloadImages(): Boolean {
        return preloadImages
    }

    /**
     * Overrides default options with the values hold in the given networkOptions.
     *
     * @param options network options that override defaults.
     * @return this object with the updated options.
     */
    fun applyOptions(options: NetworkOptions?): NetworkOptionsHolder {
        // A null options object, or null fields in it, keep the current values, so options that
        // set only preloadImages=false keep TIMED_CACHE and turn preloading off.
        if (options != null) {
            // Get CacheStrategy field.
            val optionsCacheStrategy = options.cacheStrategy
            if (optionsCacheStrategy != null) {
                cacheStrategy = optionsCacheStrategy
            }

            // Get preloadImages field.
            val optionsPreloadImages = options.preloadImages
            if (optionsPreloadImages != null) {
                preloadImages = optionsPreloadImages
            }
        }
        return this
    }

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || o !is NetworkOptionsHolder) return false
        val that = o
        return preloadImages == that.preloadImages && cacheStrategy == that.cacheStrategy
    }

    override fun hashCode(): Int {
        var result = cacheStrategy.hashCode()
        // The flag adds 1 or 0 to the strategy's hash times 31, matching the two fields compared
        // in equals.
        result = 31 * result + if (preloadImages) 1 else 0
        return result
    }

    override fun toString(): String {
        return "NetworkOptions{" +
                "cacheStrategy=" + cacheStrategy +
                "preloadImages=" + preloadImages +
                '}'
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The strategy is written by enum name and the flag as 1 or 0; createFromParcel must read them
     * in this order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(cacheStrategy.name)
        dest.writeInt(if (preloadImages) 1 else 0)
    }

    class Builder {
        var cacheStrategy: CacheStrategy = CacheStrategy.TIMED_CACHE
            private set
        var isPreloadImages = true
            private set
    }

    class Creator : Parcelable.Creator<NetworkOptionsHolder> {
        override fun createFromParcel(`in`: Parcel): NetworkOptionsHolder {
            val networkOptions = NetworkOptionsHolder()
            var cacheStrategy: CacheStrategy? =
                null
            // A null name falls back to TIMED_CACHE, while a name that matches no CacheStrategy
            // makes valueOf throw IllegalArgumentException.
            val cacheStrategyName = `in`.readString()
            if (cacheStrategyName != null) {
                cacheStrategy = CacheStrategy.valueOf(cacheStrategyName)
            }
            networkOptions.cacheStrategy = if (cacheStrategy != null) cacheStrategy else CacheStrategy.TIMED_CACHE
            // Only 1 reads back as true.
            networkOptions.preloadImages = `in`.readInt() == 1
            return networkOptions
        }

        override fun newArray(size: Int): Array<NetworkOptionsHolder?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Creator = Creator()
    }
}
