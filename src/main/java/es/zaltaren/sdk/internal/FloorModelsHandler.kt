/*
 * Continues a building prefetch after the building's model is retrieved. On success it calls
 * prefetchBuilding directly, or, when the fetch options ask to preload images, downloads the floor
 * images of the building info and lets FloorImagesHandler continue. Failures also continue the
 * prefetch.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.model.cartography.BuildingInfo
import es.zaltaren.sdk.utils.Handler
import es.zaltaren.sdk.v1.ZaltarenModelTask

/**
 * Called when the model of a building is retrieved; preloads the floor images if asked to.
 */
internal class FloorModelsHandler(
    private val networkOptions: FetchOptions,
    private val modelLoader: BuildingPrefetcher,
    private val identifiers: MutableList<String>,
    private val callback: Handler<String>,
    private val buildingInfo: BuildingInfo,
    private val buildingIdentifier: String
) : Handler<Any> {

    override fun onSuccess(result: Any) {
        // Without image preloading the prefetch moves straight on.
        if (!networkOptions.getPreloadImages()) {
            modelLoader.prefetchBuilding(identifiers, networkOptions, callback)
            return
        }

        // Download the floor images before going on.
        val imagesHandler = FloorImagesHandler(modelLoader, identifiers, networkOptions, callback)
        modelLoader.downloadFloorImages(
            ArrayList(buildingInfo.floors),
            networkOptions,
            imagesHandler
        )
    }

    override fun onFailure(error: es.zaltaren.sdk.error.Error) {
        // An error whose message equals the NOT_CALIBRATED name is not recorded, but the prefetch
        // still continues.
        if (error.message != ZaltarenModelTask.ModelOfBuildingTaskCallback.ErrorType.NOT_CALIBRATED.name) {
            modelLoader.recordError(error)
        }
        modelLoader.prefetchBuilding(identifiers, networkOptions, callback)
    }
}
