/*
 * Loads a floor's calibrated areas and converts their points from the building's cartesian frame
 * to geographic coordinates before passing them to handler. run builds the cached request for the
 * floor's calibrated_areas.json and fetches it with server-first options. The callback then
 * converts each area and replaces the raw result.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.configuration.network.NetworkOptions
import es.zaltaren.sdk.configuration.network.NetworkOptionsImpl
import es.zaltaren.sdk.location.util.CoordinateConverter
import es.zaltaren.sdk.model.cartography.Building
import es.zaltaren.sdk.model.cartography.Floor
import es.zaltaren.sdk.model.cartography.Point
import es.zaltaren.sdk.model.location.CartesianCoordinate
import es.zaltaren.sdk.utils.Handler

internal class CalibratedAreasFetcher(
    private val calibrationManager: CalibrationManagerImpl,
    private val floor: Floor,
    private val handler: Handler<Any>,
    private val building: Building
) : Runnable {
    override fun run() {
        val buildingLoader = calibrationManager.repository
        val callback = object : HandlerAdapter<Any>(handler) {
            override fun onSuccess(result: Any) {
                @Suppress("UNCHECKED_CAST")
                val calibratedAreas = result as List<CalibratedArea>
                val calibratedAreasInCoordinates = ArrayList<CalibratedArea>()
                val converter = CoordinateConverter(
                    building.dimensions,
                    building.center,
                    building.rotation
                )

                // Each area keeps its other fields through the Builder copy; only its points are
                // replaced. The y value is flipped against the building height before conversion,
                // so with a height of 40 a point at y 10 is converted as y 30. Each Point also
                // keeps its original cartesian point.
                calibratedAreas.forEach { calibratedArea ->
                    val areaInCoordinates = calibratedArea.cartesianPoints.map { point ->
                        Point(
                            floor.buildingIdentifier, floor.identifier,
                            converter.toCoordinate(
                                CartesianCoordinate(
                                    point.x,
                                    building.dimensions.height - point.y
                                )
                            ), point
                        )
                    }

                    calibratedAreasInCoordinates.add(
                        CalibratedArea(CalibratedArea.Builder(calibratedArea).points(areaInCoordinates))
                    )
                }
                // The converted list keeps the same order as the parsed areas.
                handler.onSuccess(calibratedAreasInCoordinates)
            }
        }

        val path = ZaltarenUtils.floorResourcePath(floor.buildingIdentifier, floor.identifier, "calibrated_areas.json")
        val cacheManager = buildingLoader.cache as CacheManager
        // Initialization is checked before buildingsCache is read and handed to the request.
        cacheManager.checkInitialized()
        val request = CachedDataFetch(
            buildingLoader.client,
            PoiCacheConfig.CALIBRATED_AREAS,
            path,
            cacheManager.buildingsCache,
            null,
            ResultConverter(),
            ListParser(CalibratedAreaParser()),
            "fetchCalibratedArea"
        )
        // These options are built here rather than taken from a caller, so every run uses the
        // SERVER_FIRST strategy.
        val options = NetworkOptionsImpl.Builder()
            .setCacheStrategy(NetworkOptions.CacheStrategy.SERVER_FIRST)
            .build()

        buildingLoader.dataFetcher.fetch(
            NetworkOptionsHolder(NetworkOptionsHolder.Builder())
                .applyOptions(options),
            ForwardingHandler(buildingLoader, callback),
            request,
            arrayOf(floor.identifier),
            buildingLoader.context
        )
    }
}
