/*
 * Fetches the calibration Wi-Fi scans of one floor as a runnable and caches them through the
 * calibration manager before the caller is told of success. It builds a floor-scoped resource path
 * and wraps the repository's building cache in a cached fetch with a scans parser. It then hands
 * that fetch to the repository's data fetcher with a server-first cache strategy.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.configuration.network.NetworkOptions
import es.zaltaren.sdk.configuration.network.NetworkOptionsImpl
import es.zaltaren.sdk.model.cartography.Building
import es.zaltaren.sdk.model.cartography.Floor
import es.zaltaren.sdk.utils.Handler

internal class WifiScansFetchTask(
    private val owner: CalibrationManagerImpl,
    private val floor: Floor,
    private val handler: Handler<Any>,
    private val building: Building
) : Runnable {

    override fun run() {
        val repository = owner.repository
        val innerHandler = object : HandlerAdapter<CalibrationWifiScans>(handler) {
            override fun onSuccess(result: CalibrationWifiScans) {
                // Caching runs before the caller's success callback, so the scans are already
                // stored when that callback runs.
                CalibrationManagerImpl.cacheWifiScans(owner, result, building, floor)
                handler.onSuccess(result)
            }
        }
        val path: String =
            ZaltarenUtils.floorResourcePath(floor.buildingIdentifier, floor.identifier, "wifi_scans.json")
        val client = repository.client
        // The cast throws ClassCastException if the repository cache is not a CacheManager.
        val cache = repository.cache as CacheManager
        // The cache is checked here, before its buildingsCache is read for the request below.
        cache.checkInitialized()
        val request = CachedDataFetch(
            client,
            PoiCacheConfig.WIFI_SCANS,
            path,
            cache.buildingsCache,
            dbTask = null,
            ResultConverter(),
            parser = ScansParser(),
            "fetchCalibrationWifiScans",
        )
        // The server-first strategy is set for this call only, and the floor identifier is passed
        // as the single-element argument array.
        repository.dataFetcher.fetch(
            NetworkOptionsHolder(NetworkOptionsHolder.Builder()).applyOptions(
                NetworkOptionsImpl.Builder().setCacheStrategy(NetworkOptions.CacheStrategy.SERVER_FIRST)
                    .build()
            ),
            ForwardingHandler(repository, innerHandler),
            request,
            arrayOf(floor.identifier),
            repository.context
        )
    }
}
