/*
 * Collects stateless helpers for the SDK's location and navigation code. The main path is
 * buildLocationMessage: it snapshots device state (sensors, radios, power, airplane mode, location
 * providers) together with the caller's LocationRequest into a protobuf ZaltarenMessage, using the
 * addFeature and addInterval builder extensions. Other helpers convert models to realtime data or
 * JSON, and measure the distance from a fix to a building rectangle through projectOntoSegment and
 * nearestOutlinePoint. Others turn route steps into point lists and per-floor segments, and build
 * errors, resource paths and request headers. The notifyOn listener extensions post a block to
 * SdkEnvironment.mainHandler, and that block calls the matching plain notify function, which loops
 * over the listeners. buildForegroundNotification assembles the notification for a foreground
 * location service and creates its channel on API 26 and above.
 */
package es.zaltaren.sdk.internal

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import es.zaltaren.sdk.R
import es.zaltaren.sdk.ZaltarenSdk
import es.zaltaren.sdk.location.ForegroundServiceNotificationOptions
import es.zaltaren.sdk.location.ForegroundServiceNotificationReceiver
import es.zaltaren.sdk.location.LocationRequest
import es.zaltaren.sdk.location.OutdoorLocationOptions
import es.zaltaren.sdk.location.util.CoordinateConverter
import es.zaltaren.sdk.model.cartography.Building
import es.zaltaren.sdk.model.cartography.Floor
import es.zaltaren.sdk.model.cartography.Point
import es.zaltaren.sdk.model.directions.Route
import es.zaltaren.sdk.model.directions.RouteSegment
import es.zaltaren.sdk.model.directions.RouteStep
import es.zaltaren.sdk.model.location.Angle
import es.zaltaren.sdk.model.location.CartesianCoordinate
import es.zaltaren.sdk.model.location.Coordinate
import es.zaltaren.sdk.model.navigation.NavigationProgress
import es.zaltaren.sdk.model.realtime.RealTimeData
import es.zaltaren.sdk.navigation.NavigationListener
import es.zaltaren.sdk.v1.Point2f
import es.zaltaren.sdk.v1.messages.Messages
import es.zaltaren.sdk.error.Error
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.Identifier
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.pow

internal object ZaltarenUtils {
/**
 * Wraps the inner location request in a top-level message stamped with the current wall-clock
 * time, the device MAC from DeviceUtils and the session id. The request's buildingIdentifier goes
 * through toInt, so it must be decimal integer text, or a NumberFormatException is thrown. The
 * selected building identifier and training date describe the model in use and are passed through
 * unchanged.
 */
fun buildLocationMessage(
    context: Context, locationRequest: LocationRequest, sessionId: Long,
    selectedBuildingIdentifier: String, selectedBuildingTrainingDate: Date?
) = locationRequest.let {
    val outdoorLocationOptions = it.outdoorLocationOptions
    // The model name is sanitized, stripped of ':' and upper-cased before being sent. For example,
    // a model "Abc 12 (Lite)" becomes "Abc-12-Lite" and then "ABC-12-LITE".
    val localModel = sanitizeModel(android.os.Build.MODEL).replace(":", "").uppercase(Locale.getDefault())
    Messages.ZaltarenMessage.newBuilder()
        .setTimestamp(System.currentTimeMillis())
        .setMac(DeviceUtils.deviceMacAddress(context))
        .setBuildingId(it.buildingIdentifier.toInt())
        .setLocationRequest(buildProtoLocationRequest(context, it, localModel, selectedBuildingIdentifier, selectedBuildingTrainingDate, outdoorLocationOptions))
        .setTimestampSession(sessionId)
        .build()
}

/**
 * Combines the caller's options with a snapshot of device state taken at call time. Two messages
 * built moments apart can therefore differ if Wi-Fi, Bluetooth, screen or power saving change in
 * between. Features are appended in a fixed order as repeated entries. Boolean entries set the
 * active flag, while the location provider, Wi-Fi state and Wi-Fi connection entries carry a
 * string value.
 */
private fun buildProtoLocationRequest(context: Context, locationRequest: LocationRequest, localModel: String, selectedBuildingIdentifier: String, selectedBuildingTrainingDate: Date?, outdoorLocationOptions: OutdoorLocationOptions): Messages.LocationRequest? {
    // Gyro and compass are reported active only when the hardware feature exists and the request
    // asks for them. A compass request on a device without a compass is sent as inactive.
    val useGyro = context.packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE) && locationRequest.useGyro()
    val useCompass = context.packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS) && locationRequest.useCompass()


    // DOZE, SCREEN, POWER_SAVE, airplane mode, Bluetooth and the Wi-Fi entries are read from
    // system services now, not from the request. The location and realtime intervals are narrowed
    // to Int. The remote-config flag at the end comes from ZaltarenSdk.configuration() at build
    // time.
    return Messages.LocationRequest.newBuilder()
        .addFeature(Messages.Feature.Features.BLE, locationRequest.useBle())
        .addFeature(Messages.Feature.Features.GYRO, useGyro)
        .addFeature(Messages.Feature.Features.COMPASS, useCompass)
        .addFeature(Messages.Feature.Features.DOZE, isDeviceIdle(context))
        .addFeature(Messages.Feature.Features.FOREGROUND_SERVICE, locationRequest.useForegroundService())
        .addFeature(Messages.Feature.Features.GLOBAL_LOCATION, locationRequest.useGlobalLocation())
        .addFeature(Messages.Feature.Features.WIFI, locationRequest.useWifi())
        .addFeature(Messages.Feature.Features.SCREEN, (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive)
        .addFeature(Messages.Feature.Features.DEAD_RECKONING, locationRequest.useDeadReckoning())
        .addFeature(Messages.Feature.Features.ACTIVE_LOCATION_PROVIDER, getLocationAccuracy(context).name)
        .addFeature(Messages.Feature.Features.WIFI_SENSOR_STATE, wifiStateName((context.getSystemService(Context.WIFI_SERVICE) as WifiManager).wifiState))
        .addFeature(Messages.Feature.Features.BLE_SENSOR_ENABLED, isBluetoothEnabled())
        .addFeature(Messages.Feature.Features.WIFI_CONNECTED_TO_NETWORK, getWifiConnectionState(context))
        .addFeature(Messages.Feature.Features.POWER_SAVE, (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isPowerSaveMode)
        .addFeature(Messages.Feature.Features.WIFI_VIRTUAL_MAC_SUPPORT, DeviceCapabilities.virtualMacSupport)
        .addFeature(Messages.Feature.Features.GPS, locationRequest.useGps())
        .addFeature(Messages.Feature.Features.AIRPLANE_MODE_ENABLED, isAirplaneModeOn(context))
        .addFeature(Messages.Feature.Features.WIFI_SCANNING_ENABLED, (context.getSystemService(Context.WIFI_SERVICE) as WifiManager).isScanAlwaysAvailable)
        .addFeature(Messages.Feature.Features.SCANS_BASED_BUILDING_DETECTOR_ALWAYS_ON, outdoorLocationOptions.isScansBasedDetectorAlwaysOn)
        .addFeature(Messages.Feature.Features.CENTER_POSITION_IN_BUILDING_DURING_TRANSITION, outdoorLocationOptions.centerPositionInBuildingDuringTransition())
        .addFeature(Messages.Feature.Features.OUTDOOR_POSITIONS_ENABLED, outdoorLocationOptions.isOutdoorPositionsEnabled)
        .addFeature(Messages.Feature.Features.USE_GEOFENCES_IN_BUILDING_SELECTOR, outdoorLocationOptions.useGeofencesInBuildingSelector())
        .setMotionMode(when(locationRequest.motionMode){
            // Motion modes without a branch here fall through to UNKNOWN_MOTION_MODE. A new
            // LocationRequest mode is therefore sent as unknown rather than failing.
            LocationRequest.MotionMode.BY_FOOT -> ProtoMotionMode.BY_FOOT
            LocationRequest.MotionMode.BY_CAR -> ProtoMotionMode.BY_CAR
            LocationRequest.MotionMode.RADIOMAX -> ProtoMotionMode.RADIOMAX
            LocationRequest.MotionMode.WALK_VISUAL_ODOMETRY -> ProtoMotionMode.WALK_VISUAL_ODOMETRY
            else -> ProtoMotionMode.UNKNOWN_MOTION_MODE
        })
        .addInterval(Messages.Interval.IntervalType.LOCATION_UPDATE, locationRequest.interval.toInt())
        .addInterval(Messages.Interval.IntervalType.REALTIME_UPLOAD, locationRequest.realtimeUpdateInterval.interval)
        .addInterval(Messages.Interval.IntervalType.OUTDOOR_LOCATION_COMPUTE, locationRequest.outdoorLocationOptions.computeInterval.toInt())
        .addInterval(Messages.Interval.IntervalType.OUTDOOR_LOCATION_UPDATE, locationRequest.outdoorLocationOptions.updateInterval.toInt())
        .setProvider(ProviderType.INPHONE)
        .setBuildingIdentifier(locationRequest.buildingIdentifier)
        .setModelIdentifier(selectedBuildingIdentifier)
        .apply {
            // The training date is set only when it is known, formatted with the shared
            // DeviceUtils.dateFormat; otherwise the field stays unset.
            if (selectedBuildingTrainingDate != null) {
                setModelTrainingDate(DeviceUtils.dateFormat.format(selectedBuildingTrainingDate))
            }
        }
        .setDeviceConsumer(
            ConsumerBuilder.newBuilder()
                .setDeviceModel(localModel)
                .setPackageName(context.packageName)
                .setOsVersion("Android " + android.os.Build.VERSION.RELEASE + " API " + android.os.Build.VERSION.SDK_INT)
                .setLibraryVersion("2.56.8")
                .setSdkVersion("Android 3.18.0")
        )
        .setOutdoorParams(Messages.OutdoorParams.newBuilder()
            .setMinSnrToUseSatellite(Math.round(outdoorLocationOptions.averageSnrThreshold.toFloat()))
            .setMinimumOutdoorLocationAccuracy(outdoorLocationOptions.minimumOutdoorLocationAccuracy)
            .setEnableOutdoorPositions(outdoorLocationOptions.isOutdoorPositionsEnabled)
            .setUseGeofencesInBuildingSelector(outdoorLocationOptions.useGeofencesInBuildingSelector())
            .setBuildingSelector(when(outdoorLocationOptions.buildingDetector){
                // The minimum satellite SNR is rounded to a whole number with Math.round, so a
                // threshold of 22.5 is sent as 23. Building detectors without a branch are sent as
                // UNKNOWN. The outdoor flags appear here and also in the feature list above.
                OutdoorLocationOptions.BuildingDetector.GPS_PROXIMITY -> Messages.BuildingSelector.GPS_PROXIMITY
                OutdoorLocationOptions.BuildingDetector.WIFI_AND_BLE -> Messages.BuildingSelector.WIFI_AND_BLE
                OutdoorLocationOptions.BuildingDetector.WIFI -> Messages.BuildingSelector.WIFI
                OutdoorLocationOptions.BuildingDetector.BLE -> Messages.BuildingSelector.BLE
                else -> Messages.BuildingSelector.UNKNOWN
            }))
        .apply {
            // Each beacon filter is forwarded by its UUID alone, one entry per filter, in list
            // order.
            for (beaconFilter in locationRequest.beaconFilters) {
                addBeaconFilters(
                    BeaconFilter2.newBuilder()
                        .setUuid(beaconFilter.uuid)
                        .build()
                )
            }
        }
        .setBatterySaver(locationRequest.useBatterySaver())
        .setSmallDisplacementUpdate(locationRequest.smallestDisplacement)
        .setRouteDelimiterOptions(
            Messages.PathPositions.newBuilder()
                .setTimestamp(locationRequest.routeId.toInt())
                .setPathActived(locationRequest.isLocationDelimitedByRoute)
                .also { pathPositionsBuilder ->
                    if (locationRequest.isLocationDelimitedByRoute) {
                        // Route points are attached only when location is delimited by a route.
                        // The route id itself travels in the timestamp field after toInt. Each
                        // point carries its cartesian and geographic position narrowed from Double
                        // to Float. Its building and floor ids must be numeric text for toInt.
                        for (point in locationRequest.routePoints) {
                            pathPositionsBuilder.addPoints(
                                PathPointBuilder.newBuilder()
                                    .setBuildingId(point.buildingIdentifier.toInt())
                                    .setFloorId(point.floorIdentifier.toInt())
                                    .setCartesianPoint(
                                        CartesianPointBuilder.newBuilder()
                                            .setX(point.cartesianCoordinate.x.toFloat())
                                            .setY(point.cartesianCoordinate.y.toFloat())
                                            .build()
                                    )
                                    .setGeoPoint(
                                        GeoPointBuilder.newBuilder()
                                            .setLatitude(point.coordinate.latitude.toFloat())
                                            .setLongitude(point.coordinate.longitude.toFloat())
                                            .build()
                                    )
                                    .build()
                            )
                        }
                    }
                }
        ).setUseRemoteConfig(ZaltarenSdk.configuration().isUseRemoteConfig).build()
}

@JvmStatic
fun getTilesDir(context: Context): File {
    return File(context.filesDir, "tiles")
}

/**
 * Each call constructs a new tracker, so callers never share one through this function.
 */
internal fun createNavigationTracker(): NavigationTracker {
    return NavigationTracker()
}

/**
 * Converts the fix into the building's local cartesian frame, where the building is the rectangle
 * from (0,0) to (width,height). It returns 0 inside that rectangle and the distance to the nearest
 * outline point outside it, in the same units as the dimensions. A null building gives
 * Float.MAX_VALUE, so it compares as farther than any real building. For example, in a 10x6
 * building a fix at local (4,-3) projects onto the bottom edge at (4,0), giving 3.
 */
@JvmStatic
fun distanceToBuilding(
    building: Building?,
    location: Location
): Float {
    if (building == null) return Float.MAX_VALUE

    val latitude = location.latitude
    val longitude = location.longitude
    val dimensions = building.dimensions
    val coordinateConverter = CoordinateConverter(
        dimensions, building.center, building.rotation
    )
    val cartesianCoordinate = coordinateConverter.toCartesianCoordinate(
        Coordinate(latitude, longitude)
    )
    val point = Point2f(cartesianCoordinate.x, cartesianCoordinate.y)
    val buildingSize = building.dimensions
    val buildingWidth: Double = buildingSize.width
    val buildingHeight: Double = buildingSize.height
    val localPoint = CoordinateConverter(buildingSize, building.center,
            building.rotation).toCartesianCoordinate(Coordinate(latitude, longitude))
    // The bounds are inclusive, so a fix exactly on an edge counts as inside and yields 0.
    return if (localPoint.x > buildingWidth || localPoint.y > buildingHeight ||
            localPoint.x < 0 || localPoint.y < 0
    ) {
        // User outside building, calculate distance to the building outline.
        val cornerList: MutableList<Point2f> = ArrayList()
        // The corners are listed in this order, but nearestOutlinePoint re-sorts them by distance,
        // so this order does not decide which edges are tested.
        cornerList.add(Point2f(0.0, 0.0))
        cornerList.add(Point2f(buildingWidth, 0.0))
        cornerList.add(Point2f(0.0, buildingHeight))
        cornerList.add(Point2f(buildingWidth, buildingHeight))
        val nearestOutlinePoint: Point2f = nearestOutlinePoint(cornerList, point)
        nearestOutlinePoint.distanceTo(point)
    } else 0F
}

@JvmStatic
fun roundUpToMultiple(number: Double, multiple: Int): Int {
    if(multiple == 0) return ceil(number).toInt()
    if(number < multiple) return multiple

    var roundedNumber = number.toInt()
    roundedNumber += (multiple - 1)
    roundedNumber /= multiple
    roundedNumber *= multiple
    return roundedNumber
}

/**
 * Maps each realtime API location, in order, to an SDK Location with provider "REALTIME", accuracy
 * 0 and its device id, then wraps the list in RealTimeData. Every position is attributed to the
 * given building, and that building's geometry converts each geographic bearing into a cartesian
 * one.
 */
internal fun toRealTimeData(
    building: Building,
    payload: RealTimePayload
): RealTimeData {
    val locationList = payload.locations
    val list: MutableList<es.zaltaren.sdk.model.location.Location> = ArrayList(locationList.size)
    for (realtimeApiLocation in locationList) {
        val bearingDegrees = Angle.fromRadians(realtimeApiLocation.bearingRadians)
        // The timestamp is parsed into milliseconds. The pattern has no
        // zone, so the device's default time zone applies, and a parse failure gives 0.
        val timestamp: Long = try {
            // The format is built inside the loop, so no SimpleDateFormat instance, a class that
            // is not thread-safe, is shared between calls.
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
            val date = sdf.parse(realtimeApiLocation.timestamp)
            date.time
        } catch (e: ParseException) {
            e.printStackTrace()
            0L
        }
        // With an empty floor identifier, the Point gets only the geographic coordinate. Otherwise
        // it also gets the floor and the cartesian x and y sent by the API.
        val position =
            if (realtimeApiLocation.floorIdentifier.isEmpty()) Point(
                building.identifier,
                Coordinate(realtimeApiLocation.latitude, realtimeApiLocation.longitude)
            ) else Point(
                building.identifier,
                realtimeApiLocation.floorIdentifier,
                Coordinate(
                    realtimeApiLocation.latitude,
                    realtimeApiLocation.longitude
                ),
                CartesianCoordinate(realtimeApiLocation.x, realtimeApiLocation.y)
            )
        val dimensions = building.dimensions
        val center = building.center
        val rotation = building.rotation

        // The cartesian bearing is the bearing converted into the building frame, plus 90 degrees.
        // If toAngle gives 30 degrees, the value stored is 120.
        val degrees = 90 + CoordinateConverter(dimensions, center, rotation).toAngle(bearingDegrees)
            .degrees()
        list.add(
            es.zaltaren.sdk.model.location.Location.Builder(
                timestamp,
                "REALTIME",
                position,
                0.0f
            ) // Without accuracy
                .cartesianBearing(bearingDegrees, Angle.fromDegrees(degrees))
                .deviceId(realtimeApiLocation.deviceId)
                .build()
        )
    }
    return RealTimeData.Builder().locations(list).build()
}

// Utility function for calculating the shortest path to an edge (polyline)
fun <T : Point2f> projectOntoSegment(a: T, b: T, target: T): Point2f {
    // Squared length of the segment
    val length2 = (a.x - b.x).pow(2) + (a.y - b.y).pow(2)
    // Returns the point of segment a-b closest to target. A zero-length segment returns a itself
    // rather than a new point.
    return if (length2 == 0.0)
    // Segment is a point
        a
    else {
        // t is the target's position along the segment as a fraction of its length, clamped to
        // [0,1] so the result stays on the segment. For a=(0,0), b=(10,0) and target (4,3), t =
        // 40/100 = 0.4, giving (4,0). For target (-2,5), t = -0.2 is clamped to 0, giving (0,0).
        val t = kotlin.math.max(
            0.0,
            kotlin.math.min(
                1.0, (((target.x - a.x) *
                        (b.x - a.x)) + ((target.y - a.y) * (b.y - a.y))) / length2
            )
        )
        Point2f(a.x + t * (b.x - a.x), a.y + t * (b.y - a.y))
    }
}

/**
 * Sorts a copy of the corners with DistanceComparator, so the caller's list is untouched, and
 * removes duplicates as Point2f equality defines them. It then projects onto the two edges that
 * start at the first corner and end at the second and third. With an empty list, the [0] lookup
 * throws IndexOutOfBoundsException. Example, assuming nearest-first order as the comments below
 * do: a 10x6 rectangle and point (4,-3) order the corners (0,0), (10,0), (0,6), (10,6). The first
 * edge gives (4,0) at distance 3, the second gives (0,0) at distance 5, so (4,0) is returned.
 */
internal fun nearestOutlinePoint(cornerList: List<Point2f>, point: Point2f): Point2f {
    // Given the corners of a rectangle, returns the nearest point of its edges to the provided point.
    val sortedCorners = cornerList.toMutableList()
    Collections.sort(sortedCorners, DistanceComparator(point))

    // Discard duplicates.
    val uniqueCorners = sortedCorners.toSet().toList()

    // If we don't have the four corners, return the nearest.
    if (uniqueCorners.size != 4) return uniqueCorners[0]

    // Find the corners that make the edge with less distance to the user position.
    // The nearest two corners, and the two farthest should be diagonal.
    val a = uniqueCorners[0]
    val b = uniqueCorners[1]
    val nearestOnEdge1 = projectOntoSegment(a, b, point)
    val c = uniqueCorners[0]
    val d = uniqueCorners[2]
    val nearestOnEdge2 = projectOntoSegment(c, d, point)
    // The comparison is strict, so when both edges are equally close, the second edge's point is
    // returned.
    return if (nearestOnEdge1.distanceTo(point) < nearestOnEdge2.distanceTo(point))
        nearestOnEdge1
    else
        nearestOnEdge2
}

@JvmStatic
fun internalError(errorMessage: String): Error {
    val b = Error.Builder()
    b.domain = es.zaltaren.sdk.error.Error.Domain.INTERNAL
    b.message = "Internal error: $errorMessage"
    return Error(b)
}

/**
 * Produces each step's start followed by the last step's end, with no step skipped and no leading
 * point.
 */
internal fun pathPointsFromSteps(
    steps: List<RouteStep>
): List<Point> {
    return buildPathPoints(steps, null, null)
}

/**
 * Gives one AltBeacon Identifier per filter, parsed from its UUID string, in the same order as the
 * filters.
 */
internal fun toBeaconIds(filters: List<es.zaltaren.sdk.model.location.BeaconFilter>): List<Identifier> {
    val beaconIds: MutableList<Identifier> = ArrayList<Identifier>()
    for (filter in filters) {
        beaconIds.add(Identifier.parse(filter.uuid))
    }
    return beaconIds
}

@JvmStatic
fun buildPathPoints(
    steps: List<RouteStep>,
    lastPassedStep: RouteStep?,
    initialPoint: Point?
): List<Point> {
    val points: MutableList<Point> = ArrayList()
    if (initialPoint != null) {
        points.add(initialPoint)
    }
    if (steps.isEmpty()) {
        return points
    }
    for (step in steps) {
        // Steps are compared only by id, so a step contributes its start only when its id is
        // larger than the last passed step's. This relies on ids growing along the route.
        if (lastPassedStep == null || step.id > lastPassedStep.id) {
            points.add(step.from)
        }
    }
    // The final destination is appended even when every step has been passed, so a non-empty step
    // list always yields at least one point.
    val lastStep: RouteStep = steps[steps.size - 1]
    points.add(lastStep.to)
    return points
}

/**
 * Groups consecutive points that share a floor, naming each segment after its first point's floor.
 * A floor visited again later starts a new segment, so floors 1, 1, 2, 1 give three segments. An
 * empty input gives an empty list.
 */
internal fun splitByFloor(nextPoints: List<Point>): List<RouteSegment> {
    val routeSegments = ArrayList<RouteSegment>()
    var currentPoints: MutableList<Point> = ArrayList()
    for (point in nextPoints) {
        if (currentPoints.isNotEmpty() && currentPoints[0].floorIdentifier != point.floorIdentifier) {
            routeSegments.add(RouteSegment.create(currentPoints[0].floorIdentifier, currentPoints))
            currentPoints = ArrayList()
        }
        currentPoints.add(point)
    }
    if (currentPoints.isNotEmpty()) {
        routeSegments.add(RouteSegment.create(currentPoints[0].floorIdentifier, currentPoints))
    }
    return routeSegments
}

/**
 * Gives the relative path "cache/<baseUrl>/<apiVersion>", so each base URL and API version pair
 * gets its own directory.
 */
internal fun cacheDirectoryPath(): String {
    return String.format(
        "%s/%s/%s",
        "cache",
        RoomConstants.baseUrl,
        RoomConstants.apiVersion
    )
}

/**
 * Returns a new map on each call. The User-Agent combines the environment's prefix, the SDK
 * version, the Android release, the manufacturer and the model. The SDK version is repeated in its
 * own header.
 */
internal fun sdkRequestHeaders(): Map<String, String> {
    val headers = HashMap<String, String>()
    headers["User-Agent"] = String.format(
        "%s Zaltaren SDK/%s (Android %s; %s %s)",
        SdkEnvironment.userAgentPrefix,
        "3.18.0",
        Build.VERSION.RELEASE,
        Build.MANUFACTURER,
        Build.MODEL
    )
    headers["X-SDK-VERSION"] = "3.18.0"
    return headers
}

/**
 * Identifiers are joined without escaping, so building "12" with suffix "pois" gives
 * "buildings/12/pois".
 */
internal fun buildingResourcePath(currentBuildingIdentifier: String, pathSuffix: String): String {
    return "buildings/" + currentBuildingIdentifier + "/" + pathSuffix
}

internal fun floorResourcePath(
    currentBuildingIdentifier: String,
    floorIdentifier: String,
    pathSuffix: String
): String {
    // The floor identifier is inserted between the building and the suffix, for example
    // "buildings/12/3/tiles".
    return "buildings/" + currentBuildingIdentifier + "/" + floorIdentifier + "/" + pathSuffix
}

/**
 * Replaces every space by '-', and removes every character that is not alphanumeric, '-' or '_'.
 */
internal fun sanitizeModel(model: String): String {
    return model.replace(" ", "-").replace("[^A-Za-z0-9-_]+".toRegex(), "")
}

/**
 * Each notifyOn function returns the result of posting to SdkEnvironment.mainHandler, not anything
 * from the listeners. The set is iterated when the posted block runs, not when it is posted, so
 * changes made to it in between are seen.
 */
internal fun Set<out NavigationListener>.notifyOnUserOutsideRoute(): Boolean {
    return SdkEnvironment.mainHandler.post {
        notifyUserOutsideRoute()
    }
}

internal fun Set<out NavigationListener>.notifyOnDestinationReached(route: Route): Boolean {
    return SdkEnvironment.mainHandler.post {
        notifyDestinationReached(route)
    }
}

/**
 * This overload takes no route and reaches each listener's onDestinationReached() through
 * notifyArrival.
 */
internal fun Set<out NavigationListener>.notifyOnDestinationReached(): Boolean {
    return SdkEnvironment.mainHandler.post {
        notifyArrival()
    }
}

internal fun Set<out NavigationListener>.notifyOnCancellation(): Boolean {
    return SdkEnvironment.mainHandler.post {
        notifyCancellation()
    }
}

internal fun Set<out NavigationListener>.notifyOnProgress(progress: NavigationProgress): Boolean {
    return SdkEnvironment.mainHandler.post {
        notifyProgress(progress)
    }
}

internal fun Set<out NavigationListener>.notifyOnProgress(
    progress: NavigationProgress,
    route: Route
): Boolean {
    return SdkEnvironment.mainHandler.post {
        notifyProgressWithRoute(progress, route)
    }
}

internal fun Set<out NavigationListener>.notifyOnStart(route: Route): Boolean {
    return SdkEnvironment.mainHandler.post {
        notifyStart(route)
    }
}

/**
 * The plain notify functions call listeners directly on the calling thread, in the set's iteration
 * order. An exception thrown by one listener stops the loop, so later listeners are not called.
 */
internal fun Set<out NavigationListener>.notifyUserOutsideRoute() {
    for (listener in this) {
        listener.onUserOutsideRoute()
    }
}

internal fun Set<out NavigationListener>.notifyCancellation() {
    for (listener in this) {
        listener.onCancellation()
    }
}

internal fun Set<out NavigationListener>.notifyStart(route: Route) {
    for (listener in this) {
        listener.onStart(route)
    }
}

internal fun Set<out NavigationListener>.notifyDestinationReached(route: Route) {
    for (listener in this) {
        listener.onDestinationReached(route)
    }
}

internal fun Set<out NavigationListener>.notifyArrival() {
    for (listener in this) {
        listener.onDestinationReached()
    }
}

internal fun Set<out NavigationListener>.notifyProgress(progress: NavigationProgress) {
    for (listener in this) {
        listener.onProgress(progress)
    }
}

internal fun Set<out NavigationListener>.notifyProgressWithRoute(
    progress: NavigationProgress,
    route: Route
) {
    for (listener in this) {
        listener.onProgress(progress, route)
    }
}

internal fun isDeviceIdle(context: Context): Boolean {
    // isDeviceIdleMode exists only from API 23, so older devices are reported as not idle. A null
    // PowerManager also fails at !! with a NullPointerException, so it ends in the same catch and
    // gives false.
    if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager?
    return try {
         powerManager!!.isDeviceIdleMode
    } catch (ignored: NullPointerException) {
        // Sometimes powerManager.isDeviceIdleMode throws an NPE:
        // java.lang.NullPointerException: Attempt to invoke interface method 'boolean
        // android.os.IPowerManager.isDeviceIdleMode()' on a null object reference
        false
    }
}

@JvmStatic
fun isSpecialDevice(): Boolean {
    // True for any device whose brand is HUAWEI, compared case-insensitively, and for every device
    // on API 33 or later.
    return Build.BRAND.equals("HUAWEI", ignoreCase = true) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
}

internal fun getWifiConnectionState(context: Context): String {
    // Returns the Wi-Fi network's state name for CONNECTED, DISCONNECTED, CONNECTING or
    // DISCONNECTING. It returns an empty string when there is no Wi-Fi NetworkInfo or the state is
    // anything else, such as SUSPENDED or UNKNOWN.
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val networkInfoWifi: NetworkInfo? = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
    return if (networkInfoWifi != null &&
        (networkInfoWifi.state == NetworkInfo.State.CONNECTED || networkInfoWifi.state == NetworkInfo.State.DISCONNECTED ||
   networkInfoWifi.state == NetworkInfo.State.CONNECTING)) networkInfoWifi.state.toString() else if (networkInfoWifi != null && (networkInfoWifi.state == NetworkInfo.State.DISCONNECTING)) NetworkInfo.State.DISCONNECTING.toString() else ""
}

internal fun isBluetoothEnabled(): Boolean {
    // getDefaultAdapter returns null on devices without Bluetooth, and those devices count as
    // disabled.
    val defaultAdapter = BluetoothAdapter.getDefaultAdapter()
    return defaultAdapter != null && defaultAdapter.isEnabled
}

/**
 * Appends one feature entry with its active flag and returns the same builder, so calls can be
 * chained inside the request builder.
 */
internal fun Messages.LocationRequest.Builder.addFeature(name: Messages.Feature.Features, enabled: Boolean): Messages.LocationRequest.Builder {
    addFeatures(
        Messages.Feature.newBuilder()
            .setFeature(name)
            .setActive(enabled)
    )
    return this
}

/**
 * Appends a feature that carries a string instead of a flag. The callers in this object pass
 * non-null strings, which may be empty when a state is not recognised.
 */
internal fun Messages.LocationRequest.Builder.addFeature(name: Messages.Feature.Features, value: String?): Messages.LocationRequest.Builder {
    addFeatures(
        Messages.Feature.newBuilder()
            .setFeature(name)
            .setSValue(value)
    )
    return this
}

/**
 * Appends one typed interval entry and returns the builder for chaining; repeated calls add
 * separate entries.
 */
internal fun Messages.LocationRequest.Builder.addInterval(
    type: Messages.Interval.IntervalType,
    value: Int
): Messages.LocationRequest.Builder {
    addIntervals(
        Messages.Interval.newBuilder()
            .setType(type)
            .setInterval(value)
    )
    return this
}

internal fun isAirplaneModeOn(context: Context): Boolean {
    // A missing setting reads as the default 0, which counts as airplane mode off.
    return Settings.Global.getInt(
        context.contentResolver,
        Settings.Global.AIRPLANE_MODE_ON, 0
    ) != 0
}

/**
 * Requires a non-null context because of the !! below. Every mode except UNDEFINED needs the
 * passive provider enabled, so with the passive provider disabled the result is UNDEFINED whatever
 * else is on. For example, GPS on, network off and passive on gives GPS_ONLY.
 */
fun getLocationAccuracy(context: Context?): LocationAccuracy {
    context.let {
        val locationManager =
            context!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val isGpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val isNetworkProviderEnabled =
            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        val isPassiveProviderEnabled =
            locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)
        return if (isGpsProviderEnabled && isNetworkProviderEnabled && isPassiveProviderEnabled) {
            LocationAccuracy.HIGH_ACCURACY
        } else if (isNetworkProviderEnabled && isPassiveProviderEnabled) {
            LocationAccuracy.BATTERY_SAVING
        } else if (isGpsProviderEnabled && isPassiveProviderEnabled) {
            LocationAccuracy.GPS_ONLY
        } else if (isPassiveProviderEnabled) {
            LocationAccuracy.OFF
        } else {
            LocationAccuracy.UNDEFINED
        }
    }
}

internal fun wifiStateName(wifiState: Int): String {
    // Any value outside the four listed states, such as WIFI_STATE_UNKNOWN, becomes an empty
    // string.
    return when (wifiState) {
        WifiManager.WIFI_STATE_DISABLED -> "WIFI_STATE_DISABLED"
        WifiManager.WIFI_STATE_DISABLING -> "WIFI_STATE_DISABLING"
        WifiManager.WIFI_STATE_ENABLED -> "WIFI_STATE_ENABLED"
        WifiManager.WIFI_STATE_ENABLING -> "WIFI_STATE_ENABLING"
        else -> ""
    }
}

internal fun getTileFile(context: Context, fileName: String): File {
    // Resolves a name inside the same tiles folder that getTilesDir returns; the file may not
    // exist.
    return File(context.filesDir, "tiles" + File.separator + fileName)
}

/**
 * Converts an object of type [Building] to its equivalent JSON
 *
 * @param building [Building]
 * @return building in JSON format
 */
@Throws(JSONException::class)
internal fun buildingToJson(building: Building): String {
    // The rotation is written in radians, and the floors appear in the building's list order, each
    // with its identifier and level.
    val buildingObject = JSONObject()
    buildingObject.put("buildingIdentifier", building.identifier)
    buildingObject.put("latitude", building.center.latitude)
    buildingObject.put("longitude", building.center.longitude)
    buildingObject.put("rotation", building.rotation.radians())
    buildingObject.put("width", building.dimensions.width)
    buildingObject.put("height", building.dimensions.height)
    val floors: List<Floor> = building.floors
    val floorsInfo = JSONArray()
    for (floor in floors) {
        val floorObject = JSONObject()
        floorObject.put("floorIdentifier", floor.identifier)
        floorObject.put("level", floor.floor)
        floorsInfo.put(floorObject)
    }
    buildingObject.put("floorsInfo", floorsInfo)
    return buildingObject.toString()
}

internal fun buildingModelError(): Error {
    // Fixed code 8005 in the LOCATION domain, built through createError.
    return createError(8005, "Error processing building model")
}

internal fun buildingDownloadError(error: es.zaltaren.sdk.error.Error): Error {
    // Uses the LOCATION domain with code 8004 and keeps the underlying network error as a
    // Parcelable extra under EXTRA_NETWORK_ERROR, so the cause stays available to callers.
    val b = Error.Builder()
    b.domain = es.zaltaren.sdk.error.Error.Domain.LOCATION
    b.code = 8004
    b.message = "Error downloading building model"
    b.extras.putParcelable("EXTRA_NETWORK_ERROR", error)
    return Error(b)
}

@JvmStatic
fun createError(code: Int, message: String?): Error {
    val b = Error.Builder()
    b.domain = es.zaltaren.sdk.error.Error.Domain.LOCATION
    b.code = code
    b.message = message
    return Error(b)
}

fun buildingPath(buildingIdentifier: String): String {
    // Joins the base URL and the building id with a single slash.
    return String.format("%s/%s", RoomConstants.baseUrl, buildingIdentifier)
}

@JvmStatic
fun buildingQuery(positions: List<PositionState>): String {
    val buildingIds: MutableSet<String> = HashSet()
    for (position in positions) {
        val indoor = position.realtimePosition.indoor
        buildingIds.add(if (indoor != null) indoor.buildingId else position.realtimePosition.outdoor!!.closestBuildingId)
    }
    val buildingFilter = StringBuilder()
    val iterator: Iterator<String> = buildingIds.iterator()
    while (iterator.hasNext()) {
        val buildingId = iterator.next()
        buildingFilter.append(if (iterator.hasNext()) String.format("b=%s&", buildingId) else String.format("b=%s", buildingId))
    }
    return buildingFilter.toString()
}

internal fun roundDouble(scale: Int, d: Double) : Double{
    return String.format(Locale.ENGLISH, "%.${scale}f", d).toDouble()
}

internal fun Beacon.toFloorKey(): Int {
    // The key combines the beacon's major and minor identifiers. Major 3 with minor 12 gives 3 *
    // 10000 + 12 = 30012.
    return major().toInt() * 10000 + minor().toInt()
}

private fun Beacon.major() = id2
private fun Beacon.minor() = id3

/**
 * Gives Java callers a static floorKey(beacon) with the same result as the extension.
 */
@JvmName("floorKey")
internal fun toFloorKey(beacon: Beacon) = beacon.toFloorKey()

/**
 * Gives Java callers a static foregroundNotification that delegates to the Context extension
 * below.
 */
@JvmName("foregroundNotification")
internal fun buildForegroundNotification(context: Context, options: ForegroundServiceNotificationOptions?) =
    context.buildForegroundNotification(options)

/**
 * Null options fall back to the builder's defaults. The tap action decides the content intent. The
 * title, icon and optional stop action are always applied, and on API 26 and above the
 * notification is tied to a low-importance channel.
 */
internal fun Context.buildForegroundNotification(
    foregroundNotificationOptions: ForegroundServiceNotificationOptions?,
): Notification {
    val notificationBuilder = Notification.Builder(this)
    var notificationOptions = foregroundNotificationOptions
    if (notificationOptions == null) {
        notificationOptions = ForegroundServiceNotificationOptions.Builder().build()
    }
    // DO_NOTHING leaves the notification with no content intent, and only LAUNCH_SETTINGS sets
    // the content text.
    when (notificationOptions.tapAction) {
        ForegroundServiceNotificationOptions.TapAction.LAUNCH_APP -> {
            // Tapping the notification launches the app
            val notificationIntent = packageManager.getLaunchIntentForPackage(packageName)
            // getLaunchIntentForPackage returns null when the app has no launch activity. In that
            // case no content intent is set and tapping does nothing.
            if(notificationIntent != null) {
                notificationIntent.putExtra("ZALTAREN_EXTRA_LAUNCH_APP", true)
                // The content intent uses request code 32 with FLAG_UPDATE_CURRENT, so rebuilding
                // the notification updates an existing matching PendingIntent instead of adding
                // another.
                notificationBuilder.setContentIntent(
                    PendingIntent.getActivity(
                        this,
                        32,
                        notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    )
                )
            }
        }
        ForegroundServiceNotificationOptions.TapAction.LAUNCH_SETTINGS -> {
            // Tapping the notification opens the app details settings
            val notificationIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            // The package: URI points the settings screen at this app's own details page.
            notificationIntent.data = Uri.parse("package:" + packageName)
            notificationBuilder.setContentIntent(
                PendingIntent.getActivity(
                    this,
                    32,
                    notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            )
                .setContentText(
                    notificationOptions.message
                        ?: getString(R.string.zaltaren_notification_message),
                )
        }
        else -> {}
    }
    notificationBuilder.setContentTitle(
        notificationOptions.title ?: getString(R.string.zaltaren_notification_title),
    )
    // The same drawable serves as the small icon and as the stop action's icon.
    val image = R.drawable.zaltaren_ic_notification
    notificationBuilder.setSmallIcon(image)
    if (notificationOptions.isShowStopAction) {
        // The stop action broadcasts the STOP_ACTION action to
        // ForegroundServiceNotificationReceiver, which must match that exact string.
        // FLAG_IMMUTABLE is added only from API 23, where it exists.
        val stopLocationIntent = Intent(this, ForegroundServiceNotificationReceiver::class.java)
        stopLocationIntent.action = "STOP_ACTION"
        val stopLocationPendingIntent =
            PendingIntent.getBroadcast(
                this,
                0,
                stopLocationIntent,
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        val stopLocationAction =
            Notification.Action(
                image,
                notificationOptions.stopActionText
                    ?: getString(R.string.zaltaren_notification_stop_action),
                stopLocationPendingIntent,
            )
        notificationBuilder.addAction(stopLocationAction)
    }
    // From API 26 a notification needs a channel to be shown, so a low-importance channel is
    // created and its id is attached. Creating the same id again on later calls does not add a
    // duplicate channel. If the NotificationManager is null, the channel is not created, but its
    // id is still set.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        val id = getString(R.string.zaltaren_sdk_foreground)
        val name = getString(R.string.app_background)
        val importance = NotificationManager.IMPORTANCE_LOW
        val chan = NotificationChannel(id, name, importance)
        notificationManager?.createNotificationChannel(chan)
        notificationBuilder.setChannelId(chan.id)
    }
    return notificationBuilder.build()
}
}
