package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.location.LocationListener
import es.zaltaren.sdk.location.LocationRequest
import es.zaltaren.sdk.utils.Handler

/**
 * Called with the building's model info (its config, from the buildings list or fetched): the
 * session's cartography is the building's model directory, and positioning starts with it.
 */
internal class BuildingConfigCallback(
    private val locationManager: LocationUpdatesManager,
    private val listener: LocationListener,
    private val request: LocationRequest,
    private val startTimeMs: Long,
    private val requestTimestamp: Long,
    private val useCache: Boolean
) : Handler<BuildingConfig?> {

    override fun onSuccess(config: BuildingConfig?) {
        config!!
        // The building's model directory is created in the cache if it is missing. No extra
        // paths are passed.
        val cartographyFile = CartographyFile(
            SdkState.cache.getOrCreateBuildingModelDirectory(config.buildingId).absolutePath,
            arrayOf(),
            config.buildingId,
            config,
            ResourceMode.NORMAL
        )
        locationManager.startUpdates(
            startTimeMs, cartographyFile, requestTimestamp, listener, request, useCache
        )
    }

    override fun onFailure(error: Error) {
        locationManager.reportError(error, listener)
    }
}

/**
 * Goes on once a power-proximity building's POIs are fetched, or failed to be: positioning starts
 * with the building's model info as for any building.
 */
internal class PoiFetchCallback(
    private val locationManager: LocationUpdatesManager,
    private val listener: LocationListener,
    private val request: LocationRequest,
    private val startTimeMs: Long,
    private val requestTimestamp: Long,
    private val useCache: Boolean
) : Handler<Collection<es.zaltaren.sdk.model.cartography.Poi>> {

    override fun onSuccess(result: Collection<es.zaltaren.sdk.model.cartography.Poi>) = fetchModelInfo()

    override fun onFailure(error: Error) = fetchModelInfo()

    private fun fetchModelInfo() {
        locationManager.networkClient.fetchBuildingModelInfo(
            request.buildingIdentifier,
            NetworkOptionsHolder(NetworkOptionsHolder.Builder()).applyOptions(null),
            BuildingConfigCallback(locationManager, listener, request, startTimeMs, requestTimestamp, useCache)
        )
    }
}
