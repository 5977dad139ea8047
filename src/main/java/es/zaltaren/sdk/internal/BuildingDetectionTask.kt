/*
 * A Runnable that decides on each pass whether the device is inside a known building, then reposts
 * itself on the given Handler with a 1000 ms delay. When the engine has a scans-based building
 * detector, it takes the detector's building id, or a GPS geofence match while scanning, and looks
 * it up in engine.buildings. Without a detector, it uses the last outdoor fix and the distance to
 * the positioning or nearest building. If no building qualifies, it sends the last known position
 * and, when calibrations exist, stops indoor positioning and starts the detector; otherwise
 * onBuildingDetectedIndoorCase takes over.
 */
package es.zaltaren.sdk.internal

import android.location.Location
import android.os.Handler
import es.zaltaren.sdk.internal.util.BuildingCustomFieldsUtils
import es.zaltaren.sdk.model.cartography.Building
import org.locationtech.jts.geom.Coordinate

/**
 * Keeps no state of its own between passes; everything it reads and changes lives on engine, so
 * each pass acts on whatever the engine's filters and detectors hold at that moment.
 */
internal class BuildingDetectionTask(
    private val engine: ZaltarenPositioner,
    private val handler: Handler,
) : Runnable {

    override fun run() {

        var shouldSendOutdoorLocation = false
        var foundBuilding: Building? = null

        if (engine.buildingDetector != null) {

            // Counts as a building exit once the indoor filter has recorded 10 or more
            // out-of-building events: a count of 9 keeps the computed request's building, while 10
            // stops indoor positioning and falls back to scanning.
            var scansBasedBuildingHasBeenDetectedRecently =
                engine.indoorFilter.outOfBuildingCount >= 10

            if (engine.indoorFilter.hasCalibrations()) {
                if (!scansBasedBuildingHasBeenDetectedRecently) {
                    // If findBuilding yields null here and the detector gives no id, foundBuilding
                    // stays null and this pass is handled as outdoor.
                    foundBuilding =
                        engine.findBuilding(engine.computedRequest.buildingIdentifier)
                } else {
                    engine.logger.log("scansBasedBuildingDetector: : start")
                    engine.stopIndoor()
                    val scansBasedBuildingDetector: BuildingDetector =
                        engine.buildingDetector!!
                    if (scansBasedBuildingDetector.isRunning) {
                        // A detector that is already running has its buildingId cleared, so a
                        // stale id is not picked up a few lines below.
                        scansBasedBuildingDetector.buildingId = null
                    } else {
                        scansBasedBuildingDetector.start()
                        engine.logger.log("scansBasedBuildingDetector: : start")
                    }
                }
            } else {
                // With no calibrations, the detector is only started if it is idle; its
                // buildingId, or the geofence lookup, then chooses the building.
                if (!engine.buildingDetector!!.isRunning) {
                    engine.buildingDetector!!.start()
                }
            }

            // "-1" is the no-building marker used here and also checked in
            // onBuildingDetectedIndoorCase.
            var foundBuildingId = "-1"
            val detectedBuildingId = engine.buildingDetector!!.buildingId
            if (detectedBuildingId != null) {
                // Use the building already detected by scans
                foundBuildingId = detectedBuildingId
            } else if (engine.buildingDetector!!.isRunning) {
                // While scanning, look the building up from the GPS location and the geofences
                val indoorSource = engine.indoorSource
                if (indoorSource != null) {
                    val googleLocation: Location? = engine.outdoorProvider.lastLocation
                    if (googleLocation != null) {
                        // The last outdoor fix is matched against the indoor source's geofence
                        // polygons; if no polygon matches, the id stays "-1".
                        val buildingGeofence =
                            indoorSource.geofencePolygonUtils.findGeofence(
                                Coordinate(googleLocation.latitude, googleLocation.longitude),
                                indoorSource.geofencePolygonMap
                            )
                        foundBuildingId =
                            if (buildingGeofence != null) buildingGeofence.buildingIdentifier else "-1"
                    } else {
                        foundBuildingId = "-1"
                    }
                }
            }

            if (foundBuildingId != "-1") {
                engine.logger.log("scansBasedBuildingDetector: building detected: $foundBuildingId")
                // Linear search by identifier; an id with no matching building leaves
                // foundBuilding as it was, which may be the result of findBuilding above.
                for (b in engine.buildings.orEmpty()) {
                    if (b.identifier == foundBuildingId) {
                        foundBuilding = b
                        break
                    }
                }
            }

            //shouldSendOutdoorLocation if no building was found or if the out of building count was reached
            shouldSendOutdoorLocation =
                foundBuilding == null || scansBasedBuildingHasBeenDetectedRecently

        } else {

            val googleLocation: Location? = engine.outdoorProvider.lastLocation
            // Without an outdoor fix nothing can be decided, so the pass is retried in 1000 ms and
            // returns early, skipping the repost at the end of run.
            if (googleLocation == null) {
                engine.logger.log("gpsBasedBuildingDetecto: googleLocation is null")
                engine.postDelayed(handler, this, 1000)
                return
            }
            var distance: Float
            if (engine.indoorFilter.hasCalibrations()) {
                foundBuilding =
                    engine.findBuilding(engine.computedRequest.buildingIdentifier)
                distance = ZaltarenUtils.distanceToBuilding(foundBuilding, googleLocation)
                // Subtracting the accuracy radius and clamping to 0 (NaN also becomes 0) counts
                // the device as near when its accuracy circle reaches the building; for example,
                // 130 m with 40 m accuracy gives 90 m, which is under the 100 m limit.
                distance -= googleLocation.accuracy
                if (!(distance > 0)) {
                    distance = 0.0f
                }
                engine.logger.log(
                    "distance to positioning building: " + distance
                )
            } else {
                // Unlike the branch above, the accuracy is not subtracted here, so the nearest
                // building must be within 100 m of the raw fix.
                foundBuilding = engine.gpsProximityDetector!!.findNearest(googleLocation)
                distance = ZaltarenUtils.distanceToBuilding(foundBuilding, googleLocation)
                engine.logger.log("distance to nearest building: " + foundBuilding?.identifier + " : " + distance)
            }

            //shouldSendOutdoorLocation if is gps based and if is out of building
            shouldSendOutdoorLocation =
                foundBuilding == null || distance > 100.0f
        }

        engine.logger.log("shouldSendOutdoorLocation: $shouldSendOutdoorLocation")

        // foundBuilding is non-null here, because both branches set shouldSendOutdoorLocation to
        // true whenever no building was found.
        if (!shouldSendOutdoorLocation) {
            //indoor case
            onBuildingDetectedIndoorCase(foundBuilding!!, engine.preferredEnvironment, engine)
        } else {
            //outdoor case
            engine.sendLastKnownPosition()
            // With calibrations, being outdoor means leaving the building: indoor positioning
            // stops and the scan detector, if there is one, is started to look for the next
            // building.
            if (engine.indoorFilter.hasCalibrations()) {
                engine.stopIndoor()
                val scansBasedBuildingDetector: BuildingDetector? = engine.buildingDetector
                if (scansBasedBuildingDetector != null) {
                    scansBasedBuildingDetector.start()
                    engine.logger.log("scansBasedBuildingDetector: : start")
                }
            }
        }
        engine.postDelayed(handler, this, 1000)
    }

    companion object {

        /**
         * Refreshes the OpenSkyDetector's outdoor settings, starts a model-info fetch only when
         * the building changes, and then either emits the indoor fix, sends the last known
         * position or switches positioning to the new building.
         */
        fun onBuildingDetectedIndoorCase(
            buildingToIndoor: Building,
            preferredPositioningMode: EnvironmentSelector.PositioningMode,
            engine: ZaltarenPositioner
        ) {


            val options = engine.locationRequest.outdoorLocationOptions
            // set outdoor interval
            val positionSettings = engine.detectionState as OpenSkyDetector
            // detectionState must be an OpenSkyDetector, or this cast throws.
            positionSettings.outdoorConfig = OutdoorPositionConfig.fromOptions(options)
            positionSettings.outdoorInterval =
                positionSettings.outdoorConfig.interval

            // lastBuildingId limits the fetch to one per building change instead of one every 1000
            // ms pass; the fetch is skipped when overrideSnrServervalue is set or the id is "-1".
            if (!options.overrideSnrServervalue() && engine.lastBuildingId != buildingToIndoor.identifier && buildingToIndoor.identifier != "-1") {
                engine.lastBuildingId = buildingToIndoor.identifier
                val identifier = buildingToIndoor.identifier
                // This local shadows the outdoor options above for the rest of the block and is
                // the one passed to both the fetch and BuildingUpdateListener.
                val options =
                    NetworkOptionsHolder(NetworkOptionsHolder.Builder()).applyOptions(null)
                SdkState.buildingLoader.fetchBuildingModelInfo(
                    identifier,
                    options,
                    ForwardingHandler(
                        SdkState.buildingLoader,
                        BuildingUpdateListener(engine, options)
                    )
                )
            }

            val indoorTracker = engine.indoorFilter

            //CASE: inside a building
            val indoorStatus = indoorTracker.state
            engine.logger.log("indoor status: $indoorStatus")
            if (engine.indoorFilter.hasCalibrations()) {
                // When the detected building matches the computed request, positioning continues;
                // the indoor fix is used only if the preferred mode is INDOOR, indoor is
                // prioritized or the open-sky detector is disabled.
                if (buildingToIndoor.identifier == engine.computedRequest.buildingIdentifier) {
                    //If we are already positioning in the detected building, we send the calculated position
                    if (preferredPositioningMode === EnvironmentSelector.PositioningMode.INDOOR || engine.prioritizeIndoor ||
                        !engine.locationRequest.outdoorLocationOptions
                            .enableOpenSkyDetector()
                    ) {
                        var indoorLocation: es.zaltaren.sdk.model.location.Location?
                        synchronized(indoorTracker) {
                            // lastLocation is read while holding the tracker's monitor.
                            indoorLocation = indoorTracker.lastLocation
                        }
                        if (indoorLocation == null) {
                            // With no indoor fix yet, error 8003 is sent for uncalibrated
                            // buildings that are not power-proximity ones, and this can repeat on
                            // every pass until a fix arrives; the last known position is sent
                            // either way.
                            if (!buildingToIndoor.isCalibrated &&
                                !BuildingCustomFieldsUtils.isPowerProximity(buildingToIndoor)
                            ) {
                                engine.sendError(
                                    ZaltarenUtils.createError(
                                        8003,
                                        "The building is not calibrated"
                                    )
                                )
                            }
                            engine.sendLastKnownPosition()
                        } else if (indoorStatus == LocationTracker.TrackerState.RUNNING || indoorStatus == LocationTracker.TrackerState.STARTING) {
                            engine.sendLocation(indoorLocation, true)
                        } else {
                            engine.sendLastKnownPosition()
                        }
                    } else {
                        engine.sendLastKnownPosition()
                    }
                } else {
                    engine.logger.log(
                        String.format(
                            "stop positioning in building %s and start in building %s",
                            engine.computedRequest.buildingIdentifier,
                            buildingToIndoor.identifier
                        )
                    )

                    // The current indoor session is stopped before the new building is handed to
                    // onBuildingDetected.
                    engine.stopIndoor()
                    engine.onBuildingDetected(buildingToIndoor)

                    // A position is sent during the switch only in OUTDOOR mode, and not when
                    // indoor is prioritized while the open-sky detector is off.
                    if (preferredPositioningMode === EnvironmentSelector.PositioningMode.OUTDOOR) {
                        if (!engine.prioritizeIndoor ||
                            engine.locationRequest.outdoorLocationOptions
                                .enableOpenSkyDetector()
                        ) {
                            engine.sendLastKnownPosition()
                        }
                    }
                }
            } else {
                // With no calibrations, the building is handed over right away and the last known
                // position fills the gap.
                engine.onBuildingDetected(buildingToIndoor)
                engine.sendLastKnownPosition()
            }
        }
    }
}
