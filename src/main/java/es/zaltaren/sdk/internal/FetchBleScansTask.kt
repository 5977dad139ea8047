package es.zaltaren.sdk.internal

import es.zaltaren.sdk.configuration.network.NetworkOptions
import es.zaltaren.sdk.configuration.network.NetworkOptionsImpl
import es.zaltaren.sdk.model.cartography.Building
import es.zaltaren.sdk.model.cartography.Floor
import es.zaltaren.sdk.utils.Handler

/**
 * Fetches the BLE calibration scans for one floor and saves them before reporting success.
 */
class FetchBleScansTask(val mOwner: CalibrationFetcher, val floor: Floor, val handler: Handler<Any>, val building: Building) :
  Runnable {
  override fun run() {
    val self = mOwner
    val handler = handler
    // Calibrations are saved before handler sees the result, so the caller gets data that is
    // already stored.
    val newHandler = object : ScanForwardingHandler<BleScanModel>(handler) {
      override fun onSuccess(bleScans: BleScanModel) {
        CalibrationFetcher.saveCalibrations(
          mOwner, bleScans, building, floor
        )
        handler.onSuccess(bleScans)
      }
    }
    val path = buildingResourcePath(
      floor.getBuildingIdentifier(), floor.getIdentifier(), "ble_scans.json"
    )
    val client = self.repository.client
    val config = PoiCacheConfig.DEFAULT
    val cache = self.repository.cache
    // The cache is initialised before buildingsCache is read.
    cache.ensureInitialized()
    val call = CalibrationBleScansRequest(
      client,
      config,
      path,
      cache.buildingsCache,
      null,
      ResultConverter(),
      ResponseParser(),
      "fetchCalibrationBleScans"
    )
    self.repository.dataFetcher.fetchBuildingSelectorGeofences(
      NetworkOptionsHolder(NetworkOptionsHolder.Builder())
        .applyOptions(
          NetworkOptionsImpl.Builder()
            .setCacheStrategy(NetworkOptions.CacheStrategy.SERVER_FIRST)
            .build()
        ),
      ForwardingHandler(self.repository, newHandler),
      call,
      arrayOf(floor.getIdentifier()),
      self.repository.context
    )
  }
}
