/*
 * Prefetches building data one building at a time through SdkState.buildingLoader and keeps the
 * most severe error seen along the way. prefetchBuildings is both the entry and the exit point.
 * While ids remain, it hands a copy of the list to prefetchBuilding, which takes the head id and
 * requests its info. BuildingInfoHandler then requests the path graph, or on failure records the
 * error and returns to prefetchBuildings with the rest. Once the list is empty, prefetchBuildings
 * reports the stored error, fetches POI categories when images are preloaded, or reports success.
 * downloadFloorImages and FloorImageHandler walk a floor list the same way, with one image request
 * per step.
 */
package es.zaltaren.sdk.internal

import android.graphics.Bitmap
import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.model.cartography.Building
import es.zaltaren.sdk.model.cartography.BuildingInfo
import es.zaltaren.sdk.model.cartography.Floor
import es.zaltaren.sdk.utils.Handler

internal class BuildingPrefetcher(val buildingIds: List<String>,
                                  options: FetchOptions) {

    // region Static helpers

    companion object {
        @JvmStatic
        fun recordError(prefetcher: BuildingPrefetcher, error: Error) {
            // The stored error is replaced when the new one ranks at least as high, so ties go to
            // the latest. A stored 401 followed by a 4011 keeps 4011, and a stored 4011 followed
            // by a 401 also keeps 4011.
            if (prefetcher.lastError == null || prefetcher.errorPriority(error) >= prefetcher.errorPriority(prefetcher.lastError!!)) {
                prefetcher.lastError = error
            }
        }

        @JvmStatic
        fun prefetchBuildingSelectorGeofences(prefetcher: BuildingPrefetcher,
                                              buildingIds: List<Building>,
                                              geofencesBuildingIds: MutableList<String>,
                                              options: FetchOptions,
                                              completionHandler: Handler<String>) {
            // Only GPS-enabled buildings are kept, and their ids are joined into one string sent
            // as a single-element array, so one request covers all of them.
            val buildingIdsWithGpsEnabled = PassableMetadata.joinIds(PassableMetadata.getGpsEnabledBuildingIds(buildingIds))
            EventTracker.logEvent("Thread prefetchDownloadBuildingSelectorGeofences: " + Thread.currentThread().name, "thread_info")
            SdkState.buildingLoader.fetchBuildingSelectorGeofences(arrayOf(buildingIdsWithGpsEnabled),
                    options,
                    BuildingSelectorGeofencesHandler(prefetcher, geofencesBuildingIds, options, completionHandler))
        }

        @JvmStatic
        fun prefetchBuildings(prefetcher: BuildingPrefetcher,
                              buildingIds: MutableList<String>,
                              options: FetchOptions,
                              completionHandler: Handler<String>) {
            // An empty list marks the end of a run, reached either from the caller or after the
            // last building; a stored error takes precedence over both success paths.
            if (buildingIds.isEmpty()) {

                if (prefetcher.lastError != null) {
                    completionHandler.onFailure(prefetcher.lastError!!)
                    EventTracker.logEvent("Buildings info prefetch failed. Error: " + prefetcher.lastError, "fetch_info")
                } else if (options.preloadImages) {

                    // With preloadImages the run is not finished yet: POI categories are fetched
                    // next, and the wrapped completionHandler is passed on to that step.
                    val prefetchHandler = BuildingsPrefetchHandler(
                        completionHandler
                    )
                    SdkState.buildingLoader.fetchPoiCategories(
                        null,
                        options,
                        PoiCategoriesCallback(prefetcher, options, prefetchHandler)
                    )
                } else {
                    EventTracker.logEvent("Buildings info prefetched correctly", "fetch_info")
                    completionHandler.onSuccess("Info downloaded correctly")

                }
            } else {
                // A copy is handed on, so the caller's list stays intact while prefetchBuilding
                // consumes the copy.
                prefetcher.prefetchBuilding(buildingIds.toMutableList(), options, completionHandler)
            }
        }

    }

    // endregion

    val options: FetchOptions
    var lastError: Error? = null
    var completionHandler: Handler<String>? = null
    val logTag = BuildingPrefetcher::class.java.simpleName

    // region Initializers

    init {
        this.options = options
    }

    // endregion

    // region Internal API

    fun recordError(error: Error) = recordError(this, error)

    fun prefetchBuildings(buildingIds: MutableList<String>, options: FetchOptions, completionHandler: Handler<String>) =
        prefetchBuildings(this, buildingIds, options, completionHandler)

    fun prefetchBuildingSelectorGeofences(buildings: List<Building>, geofencesBuildingIds: MutableList<String>,
                                          options: FetchOptions, completionHandler: Handler<String>) =
        prefetchBuildingSelectorGeofences(this, buildings, geofencesBuildingIds, options, completionHandler)

    /**
     * Ranks error codes for recordError. For example, 3001 maps to 5 and outranks code 0 at 4,
     * while any unlisted code, such as 500, gets 1 and never replaces a listed one.
     */
    fun errorPriority(error: Error): Int {
        // Higher number means more severe.
        var severity: Int
        when (error.code) {
            401 ->
                severity = 2
            4011 ->
                severity = 3
            0 ->
                severity = 4
            3001 ->
                severity = 5
            else -> severity = 1
        }
        return severity
    }

    fun prefetchBuilding(buildings: MutableList<String>,
                         options: FetchOptions,
                         completionHandler: Handler<String>) {
        // An empty list ends the prefetch: completionHandler gets its outcome.
        if (buildings.isEmpty()) {
            prefetchBuildings(this, buildings, options, completionHandler)
            return
        }
        // Take the next building to process.
        val currentBuildingId = buildings[0]
        // This removal mutates the same list that BuildingInfoHandler carries, so after this
        // building's callbacks the handler continues with only the remaining ids.
        buildings.remove(currentBuildingId)

        EventTracker.logEvent("Start prefetch of building: $currentBuildingId", "fetch_info")
        EventTracker.logEvent("Thread fetchBuildingInfoAndModels: " + Thread.currentThread().name, "thread_info")
        SdkState.buildingLoader.fetchBuildingInfo(currentBuildingId,
                options,
                BuildingInfoHandler(currentBuildingId, options, this, buildings, completionHandler))
    }

    fun downloadFloorImages(floors: MutableList<Floor>,
                            options: FetchOptions,
                            completionHandler: Handler<in String>) {
        // Floors are fetched one at a time. An empty list is done at once.
        if (floors.isEmpty()) {
            completionHandler.onSuccess("Floor images downloaded")
            return
        }
        // Take the next floor to process.
        val currentFloor = floors[0]
        // The list passed in is consumed in place; FloorImageHandler holds this same list and
        // calls back here until it is empty.
        floors.removeAt(0)

        val floorImageUrl = currentFloor.mapUrl

        EventTracker.logEvent("Thread downloadFloorImages: " + Thread.currentThread().name, "thread_info")
        SdkState.buildingLoader.fetchBuildingImage(currentFloor.buildingIdentifier, floorImageUrl, options, FloorImageHandler(floors, completionHandler, this@BuildingPrefetcher, options))
    }

    // endregion

    // region BuildingInfoHandler

    class BuildingInfoHandler(private val buildingId: String,
                              private val options: FetchOptions,
                              private val prefetcher: BuildingPrefetcher,
                              private val buildings: MutableList<String>,
                              private val completionHandler: Handler<String>) : Handler<BuildingInfo> {

        override fun onSuccess(buildingInfo: BuildingInfo) {
            // Prefetch the path graph.
            SdkState.buildingLoader.fetchPathGraph(buildingId,
                    options,
                    PathGraphHandler(buildingId, options, prefetcher, buildings, completionHandler, buildingInfo))
        }

        override fun onFailure(error: Error) {
            // A failed info request does not stop the run: the error is recorded and the remaining
            // ids go back through prefetchBuildings.
            BuildingPrefetcher.recordError(prefetcher, error)

            BuildingPrefetcher.prefetchBuildings(prefetcher, buildings, options, completionHandler)
        }
    }

    // endregion

    // region FloorImageHandler

    class FloorImageHandler(private val floors: MutableList<Floor>,
                            private val completionHandler: Handler<in String>,
                            private val prefetcher: BuildingPrefetcher,
                            private val options: FetchOptions) : Handler<Bitmap> {

        override fun onFailure(error: Error) {

            BuildingPrefetcher.recordError(prefetcher, error)
            // Reports lastError, which may be an earlier, more severe error than the one just
            // received; no further floors are requested after a failure.
            completionHandler.onFailure(prefetcher.lastError!!)

        }

        override fun onSuccess(result: Bitmap) {
            if (floors.isEmpty()) {
                //  All floors for current building have been downloaded.
                completionHandler.onSuccess("Floor images downloaded")

                return
            }

            prefetcher.downloadFloorImages(floors, options, completionHandler)
        }
    }

    // endregion
}
