/*
 * Continues a building prefetch once the preceding step returns: on success the result is cast to
 * BuildingModel and the building's model info is requested from SdkState.buildingLoader with a
 * BuildingModelHandler carrying the same state; on failure the error is recorded and
 * prefetchBuilding continues with the list.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.model.cartography.BuildingInfo

internal class PathGraphHandler(
    private val buildingIdentifier: String,
    private val networkOptions: FetchOptions,
    private val modelLoader: BuildingPrefetcher,
    private val identifiers: MutableList<String>,
    private val callback: es.zaltaren.sdk.utils.Handler<String>,
    private val buildingInfo: BuildingInfo
) : es.zaltaren.sdk.utils.Handler<Any> {
    override fun onFailure(error: Error) {
        modelLoader.recordError(error)
        modelLoader.prefetchBuilding(identifiers, networkOptions, callback)
    }

    override fun onSuccess(result: Any) {
        val model = result as BuildingModel
        SdkState.buildingLoader!!.fetchBuildingModelInfo(buildingIdentifier, networkOptions,
            BuildingModelHandler(networkOptions, modelLoader, identifiers, callback, buildingInfo, buildingIdentifier)
        )
    }
}
