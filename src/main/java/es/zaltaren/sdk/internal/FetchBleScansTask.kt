/*
 * Fetches a floor's BLE scans file with a server-first cache strategy and passes the parsed result
 * to the caller's handler. The fetch goes through the calibration manager's repository, using its
 * client, its buildings cache and a scans parser. A wrapping handler stores the scans on the
 * calibration manager for the building and floor before forwarding them.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.configuration.network.NetworkOptions
import es.zaltaren.sdk.configuration.network.NetworkOptionsImpl
import es.zaltaren.sdk.model.cartography.Building
import es.zaltaren.sdk.model.cartography.Floor
import es.zaltaren.sdk.utils.Handler

internal class FetchBleScansTask(val calibrationManager: CalibrationManagerImpl, val floor: Floor, val handler: Handler<Any>, val building: Building) :
  Runnable {
  override fun run() {
    val newHandler = object : HandlerAdapter<BleScanModel>(handler) {
      override fun onSuccess(bleScans: BleScanModel) {
        // Caching comes before the caller is notified, so the caller's handler already finds the
        // scans cached.
        CalibrationManagerImpl.cacheBleScans(
          calibrationManager, bleScans, building, floor
        )
        handler.onSuccess(bleScans)
      }
    }
    val path = ZaltarenUtils.floorResourcePath(
      floor.getBuildingIdentifier(), floor.getIdentifier(), "ble_scans.json"
    )
    val client = calibrationManager.repository.client
    val config = PoiCacheConfig.BLE_SCANS
    val cache = calibrationManager.repository.cache as CacheManager
    // The cache must be initialized before its buildingsCache is handed to the fetch.
    cache.checkInitialized()
    val call = CachedDataFetch(
      client,
      config,
      path,
      cache.buildingsCache,
      null,
      ResultConverter(),
      ScansParser(),
      "fetchCalibrationBleScans"
    )
    // The floor identifier is the only argument passed with the call.
    calibrationManager.repository.dataFetcher.fetch(
      NetworkOptionsHolder(NetworkOptionsHolder.Builder())
        .applyOptions(
          NetworkOptionsImpl.Builder()
            .setCacheStrategy(NetworkOptions.CacheStrategy.SERVER_FIRST)
            .build()
        ),
      ForwardingHandler(calibrationManager.repository, newHandler),
      call,
      arrayOf(floor.getIdentifier()),
      calibrationManager.repository.context
    )
  }
}
