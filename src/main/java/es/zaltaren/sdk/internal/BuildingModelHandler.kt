/*
 * Continues a building prefetch once the building's configuration arrives. On success the result
 * is cast to BuildingConfig and passed to ZaltarenDataManager.retrieveModelForBuilding, whose
 * outcome reaches a FloorModelsHandler carrying the same prefetcher, identifier list, callback and
 * building info. On failure the error is recorded and prefetchBuilding is called again with the
 * same list, so the prefetch goes on instead of stopping.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.model.cartography.BuildingInfo
import es.zaltaren.sdk.utils.Handler
import es.zaltaren.sdk.v1.ZaltarenDataManager

/**
 * Called with the building configuration; retrieves the model of the building.
 */
internal class BuildingModelHandler(
    private val networkOptions: FetchOptions,
    private val modelLoader: BuildingPrefetcher,
    private val identifiers: MutableList<String>,
    private val callback: Handler<String>,
    private val buildingInfo: BuildingInfo,
    private val buildingIdentifier: String
) : Handler<Any> {

    override fun onSuccess(result: Any) {
        // Any result other than a BuildingConfig throws ClassCastException here.
        val buildingConfig = result as BuildingConfig
        val floorModelsHandler = FloorModelsHandler(
            networkOptions,
            modelLoader,
            identifiers,
            callback,
            buildingInfo,
            buildingIdentifier
        )
        EventTracker.logEvent(
            "Thread downloadBuildingModel: " + Thread.currentThread().name,
            "thread_info"
        )
        ZaltarenDataManager.getZaltarenDataManager().retrieveModelForBuilding(
            buildingConfig, networkOptions,
            ForwardingHandler(SdkState.buildingLoader, floorModelsHandler)
        )
    }

    override fun onFailure(error: es.zaltaren.sdk.error.Error) {
        modelLoader.recordError(error)
        modelLoader.prefetchBuilding(identifiers, networkOptions, callback)
    }
}
