/*
 * Starts indoor-outdoor positioning once the user's buildings are downloaded, by filling in the
 * ZaltarenPositioner given to the handler. A non-empty list is stored on the positioner, may be
 * used to request building selector geofences, is handed to the GPS proximity detector and the
 * building detector, and is checked against the cached location; positioner.started is set last.
 * An empty list or a failed download reports an error and moves the positioner to STOPPED.
 * BuildingCallback receives the end of the model AP download started for the building detector.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.model.cartography.Building
import es.zaltaren.sdk.utils.Handler
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Receives the user's buildings and starts indoor-outdoor positioning with them.
 */
internal class BuildingsHandler(private val positioner: ZaltarenPositioner) : Handler<Any> {
    override fun onSuccess(result: Any) {
        val buildings: List<Building> = result as List<Building>
        // An empty list is handled like a failure, with error 8007 and STOPPED, and started is
        // left unset.
        if (buildings.isEmpty()) {
            positioner.sendError(ZaltarenUtils.createError(8007, "The user doesn't have buildings"))
            positioner.onStateChanged(InitState.STOPPED)
        } else {
            positioner.buildings = buildings

            // Ask for the building selector geofences of the buildings that do not turn GPS off
            val buildingIdsLump: Array<String?>
            val ids: MutableList<String?> = ArrayList()
            // Geofences are requested only when the location request uses GPS and its outdoor
            // options enable geofences in the building selector; locationRequest must be non-null
            // here or the !! throws.
            if (positioner.locationRequest!!.useGps() && positioner.locationRequest!!.outdoorLocationOptions.useGeofencesInBuildingSelector()) {
                for (b in buildings) {
                    // Buildings without a use_gps custom field are always included; those with it
                    // are included only when the value, lowercased and trimmed, is exactly "true",
                    // so " TRUE " is kept while "false" or a null value is skipped.
                    if (b.customFields.containsKey("use_gps")) {
                        val v = b.customFields["use_gps"] as String?
                        val sanitize =
                            if (v == null) null else v.lowercase(Locale.ENGLISH).trim()
                        if (sanitize != "true") {
                            continue
                        }
                    }
                    ids.add(b.identifier)
                }
                // All the ids go in a single comma-separated entry
                buildingIdsLump = arrayOfNulls(1)
                var lump = ""
                for ((i, id) in ids.withIndex()) {
                    if (i == ids.lastIndex) {
                        lump += id
                    } else {
                        lump += "$id,"
                    }
                }
                buildingIdsLump[0] = lump
                // The geofence response goes to a TrainerGeofenceHandler, built on
                // GeofencesCallback and the positioner's buildingStore, through a
                // ForwardingHandler over SdkState.buildingLoader.
                val handler: Handler<Any?> = ForwardingHandler(
                    SdkState.buildingLoader,
                    TrainerGeofenceHandler(
                        GeofencesCallback(positioner), positioner.buildingStore
                    )
                )
                SdkState.buildingLoader.fetchBuildingSelectorGeofences(
                    buildingIdsLump.requireNoNulls(),
                    NetworkOptionsHolder(NetworkOptionsHolder.Builder()).applyOptions(null),
                    handler
                )
            }
            // Indexing buildings[0] is safe only because this branch has a non-empty list.
            positioner.logger.log(positioner.startTime, buildings[0].identifier)
            positioner.logger.log("Indoor-outdoor started")
            positioner.logger.log("Location Request: " + positioner.locationRequest)
            positioner.logger.log(buildings.size.toString() + " buildings downloaded")
            positioner.logger.log("prioritize indoor: " + positioner.prioritizeIndoor)
            positioner.logger.log(
                "building detector mode: " + positioner.locationRequest!!.outdoorLocationOptions.buildingDetector
            )
            // The GPS proximity detector gets every building, not only the ones picked for
            // geofences.
            if (positioner.gpsProximityDetector != null) {
                positioner.gpsProximityDetector!!.candidates = buildings
            }
            if (positioner.buildingDetector != null) {
                // The building identifiers become the scan matcher's knownBssids list.
                val knownBssids: MutableList<String> = ArrayList()
                for (b in buildings) {
                    knownBssids.add(b.identifier)
                }
                positioner.buildingDetector!!.scanner.apScanMatcher.knownBssids = knownBssids
                // The ModelApsDataSource scope is kept in positioner.detectionJob and launches
                // DownloadAllBuildingsCoroutine with default fetch options, and BuildingCallback
                // logs or reports its outcome.
                val detectionJob = ModelApsDataSource(
                    SdkState.buildingLoader
                )
                positioner.detectionJob = detectionJob
                val fetchOptions = NetworkOptionsHolder(NetworkOptionsHolder.Builder()).applyOptions(null)
                detectionJob.launch(
                    block = DownloadAllBuildingsCoroutine(
                        detectionJob,
                        fetchOptions,
                        BuildingCallback(positioner)
                    )
                )
            }
            val location = SdkState.positionCache.getCachedLocation()
            // The cached location is used only when the cache is enabled, a cached position exists
            // and LocationCache's last location is indoor.
            if (positioner.locationRequest!!.useLocationsCache() && location != null && LocationCache.lastLocation?.isIndoor == true
            ) {
                // Start from the building of the cached location
                var found: Building? = null
                // The loop does not stop at a match, so if several buildings share the identifier
                // the last one is used.
                for (b in positioner.buildings!!) {
                    if (b.identifier == location.buildingIdentifier) {
                        found = b
                    }
                }
                if (found != null) {
                    EventTracker.logEvent(
                        "Used cache location to improve initialization",
                        "time_measurement"
                    )
                    // locationPending is set before onBuildingDetected, so the flag is already
                    // true while the detected building is handled.
                    positioner.locationPending = true
                    positioner.onBuildingDetected(found)
                }
            } else {
                EventTracker.logEvent("No cached location", "time_measurement")
            }
            // Reached on every non-empty path, whether or not the cached location was used.
            positioner.started = true
        }
    }

    override fun onFailure(error: es.zaltaren.sdk.error.Error) {
        positioner.sendError(error)
        positioner.onStateChanged(InitState.STOPPED)
    }
}

/**
 * End of the download of the model APs that scan-based building detection matches against.
 */
internal class BuildingCallback(private val positioner: ZaltarenPositioner) : Handler<Any?> {
    override fun onSuccess(result: Any?) {
        positioner.logger.log("model aps downloaded")
    }

    /**
     * Unlike BuildingsHandler.onFailure, this only reports the error and leaves the positioner's
     * state unchanged.
     */
    override fun onFailure(error: es.zaltaren.sdk.error.Error) {
        positioner.sendError(error)
    }
}
