/*
 * Turns one realtime location into stored positions for this device and for followed devices seen
 * in recent BLE scans. run collects device ids under the uploader's lock, then for each id builds
 * an indoor or outdoor position depending on whether an SNR is present and, given a
 * PositionContext, found items for the building and area. Each position and its found items are
 * written to the uploader's locationDb.
 */
package es.zaltaren.sdk.internal

import android.database.sqlite.SQLiteException
import es.zaltaren.sdk.ZaltarenSdk
import es.zaltaren.sdk.internal.debug.sensor.BeaconScan
import es.zaltaren.sdk.internal.util.BuildingCustomFieldsUtils
import es.zaltaren.sdk.location.util.CoordinateConverter
import es.zaltaren.sdk.model.location.CartesianCoordinate
import es.zaltaren.sdk.model.location.Coordinate
import es.zaltaren.sdk.model.location.Location

open class RealtimePositionNotifier (
    private val session: RealtimePositionUploader,
    private val genericLocation: RealtimeData, private val state: PositionContext?
) : Runnable {
    override fun run() {
        // Without a database nothing can be stored, so the run ends early.
        if (session.locationDb == null) return
        var devices = ArrayList<Long>()
        // Locks on the uploader so followedDeviceIds and bleScans are read together while other
        // code locking it is held off.
        synchronized(this@RealtimePositionNotifier.session) {
            // The own device is always first, so it gets a position even when no followed device
            // is seen.
            devices.add(ZaltarenSdk.getDeviceID())
            for (id in session.followedDeviceIds) {
                for (scans in session.bleScans) {
                    // Only batches newer than one update interval count; with an interval of 5000
                    // ms and now at 100000, a batch stamped 95000 is skipped.
                    if (scans.timestamp > System.currentTimeMillis() - session.updateInterval.interval) {
                        for (scan in scans.scans) {
                            // The data value is -1 when the beacon carries no data fields.
                            val beaconScan = BeaconScan.create(
                                scans.timestamp,
                                scan.id1.toString(),
                                scan.firstCycleDetectionTimestamp, scan.lastCycleDetectionTimestamp,
                                scan.rssi, scan.txPower.toDouble(),
                                scan.id2.toString(), scan.distance,
                                if (scan.dataFields.isEmpty()) -1 else scan.dataFields.get(0).toInt()
                            )
                            // A followed id is added on its first match; break leaves only the
                            // current batch, and the contains check blocks duplicates from later
                            // batches.
                            if (beaconScan.id == id && !devices.contains(beaconScan.id)) {
                                devices.add(id)
                                break
                            }
                        }
                    }
                }
            }
            // The loop below works on this copy after the lock is released.
            devices = ArrayList<Long>(devices)
        }
        for (deviceID in devices) {
            val location = Location.Builder(genericLocation.location)
                .deviceId(deviceID.toString())
                .timestamp(genericLocation.location.time)
                .build()
            val snr = genericLocation.snr
            // A null SNR goes through RealtimeData.fromLocation; otherwise the closest building id
            // and SNR are kept.
            val deviceLocation = if (snr == null)
                RealtimeData.fromLocation(location)
            else
                RealtimeData(location, genericLocation.closestBuildingIdentifier, snr)
            val positionLocation = deviceLocation.location
            // Indoor values pass 2 for the bearing and 15 for x and y to
            // ZaltarenUtils.roundDouble.
            val position = if (deviceLocation.snr == null) {
                RealtimePosition.create(
                    session.accountEmail, session.sessionTimestamp, positionLocation,
                    indoor = RealtimePositionIndoor(
                        ZaltarenUtils.roundDouble(2, positionLocation.cartesianBearing.degrees()),
                        ZaltarenUtils.roundDouble(15, positionLocation.cartesianCoordinate.x),
                        ZaltarenUtils.roundDouble(15, positionLocation.cartesianCoordinate.y),
                        positionLocation.buildingIdentifier, positionLocation.floorIdentifier
                    )
                )
            } else {
                var positionSnr = deviceLocation.snr
                // An outdoor position gets -1.0 as SNR when none is present.
                if (positionSnr == null) {
                    positionSnr = -1.0f
                }
                RealtimePosition.create(
                    session.accountEmail, session.sessionTimestamp, positionLocation,
                    outdoor = RealtimePositionOutdoor(deviceLocation.closestBuildingIdentifier, positionSnr)
                )
            }
            val foundItems = ArrayList<RealtimeFoundItem>()
            // The context is changed in place and its found items rebuilt for each device, so
            // after the run it reflects the last device.
            if (state != null) {
                state.position = position
                state.foundItems.clear()
                val currentPosition = state.position
                if (currentPosition != null) {
                    val building = state.building
                    if (building != null) {
                        val centerCoordinate: Coordinate
                        // A 40×20 building has center (20,10), so a user at (5,3) maps to (35,17)
                        // before conversion to latitude and longitude.
                        if (BuildingCustomFieldsUtils.isMovable(building)) {
                            val userLocation: Location = state.location

                            val converter = CoordinateConverter(
                                building.dimensions,
                                userLocation.coordinate,
                                building.rotation
                            )

                            val userCartesian = userLocation.cartesianCoordinate
                            val centerCartesian = CartesianCoordinate(
                                building.dimensions.width / 2.0,
                                building.dimensions.height / 2.0
                            )
                            // Reflect the user position through the building center
                            centerCoordinate = converter.toCoordinate(
                                CartesianCoordinate(
                                    2 * centerCartesian.x - userCartesian.x,
                                    2 * centerCartesian.y - userCartesian.y
                                )
                            )
                        } else {
                            // A fixed building uses its stored center.
                            centerCoordinate = building.center
                        }
                        state.foundItems.add(
                            RealtimeFoundItem(
                                building.identifier,
                                "BUILDING",
                                centerCoordinate.latitude, centerCoordinate.longitude, null, null,
                                currentPosition.id
                            )
                        )
                    }
                    // A non-empty area_identifier adds a POI item at the user's location with
                    // geographic and cartesian coordinates.
                    val areaIdentifier = state.location.customFields.get(
                        "area_identifier"
                    )
                    if (areaIdentifier != null && areaIdentifier.isNotEmpty()) {
                        state.foundItems.add(
                            RealtimeFoundItem(
                                areaIdentifier,
                                "POI",
                                state.location.coordinate.latitude,
                                state.location.coordinate.longitude,
                                state.location.cartesianCoordinate.x,
                                state.location.cartesianCoordinate.y,
                                currentPosition.id
                            )
                        )
                    }
                }
                foundItems.addAll(state.foundItems)
            }
            // If insertPositions throws, insertFoundItems is skipped and the loop moves on to the
            // next device.
            try {
                session.locationDb!!.insertPositions(position)
                session.locationDb!!.insertFoundItems(foundItems)
            } catch (ignored: IllegalStateException) {

            } catch (ignored: SQLiteException) {

            }
        }
    }
}
