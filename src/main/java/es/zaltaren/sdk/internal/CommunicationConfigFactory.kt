/*
 * Builds a communication configuration from a loosely typed option map. A null map leaves every
 * builder default in place.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.communication.CommunicationConfigImpl
import es.zaltaren.sdk.configuration.network.NetworkOptions
import es.zaltaren.sdk.configuration.network.NetworkOptionsImpl

internal object CommunicationConfigFactory {

    fun fromMap(map: Map<String, Any?>?): CommunicationConfigImpl {
        val builder = NetworkOptionsImpl.Builder()

        map?.let {
            // preload_images is applied only when the key is present with a non-null value.
            if (map.containsKey("preload_images")) {
                map["preload_images"]?.let {
                    builder.setPreloadImages(it as Boolean)
                }
            }

            // Flags are checked in priority order: force_download, then server_first, then
            // cache_first. For example, {server_first=true, cache_first=true} gives SERVER_FIRST,
            // while cache_first=false or no flag gives TIMED_CACHE. Present keys are cast to
            // Boolean, so a null or non-Boolean value throws.
            val cacheStrategy = when {
                map.containsKey("force_download") && map["force_download"] as Boolean ->
                    NetworkOptions.CacheStrategy.IGNORE_CACHE
                map.containsKey("server_first") && map["server_first"] as Boolean ->
                    NetworkOptions.CacheStrategy.SERVER_FIRST
                map.containsKey("cache_first") ->
                    if ((map["cache_first"]) as Boolean) {
                        NetworkOptions.CacheStrategy.CACHE_FIRST
                    } else {
                        NetworkOptions.CacheStrategy.TIMED_CACHE
                    }
                else ->
                    NetworkOptions.CacheStrategy.TIMED_CACHE
            }
            builder.setCacheStrategy(cacheStrategy)
        }

        return CommunicationConfigImpl(builder.build())
    }

}
