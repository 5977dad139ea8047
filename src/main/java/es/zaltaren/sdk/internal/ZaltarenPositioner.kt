/*
 * Drives combined indoor and outdoor positioning. start sets up the outdoor provider, a building
 * detector (GPS proximity or Wi-Fi/BLE scans), a building fetch and the rotation vector sensor. It
 * then moves through InitState values using tasks posted on Android handlers. When a building is
 * detected, the indoor tracker starts with a request bound to that building, and its fixes return
 * through indoorCallback. While no indoor fix is fresh enough, scheduleTick polls the outdoor
 * provider in a repeating loop. Every fix passes through onLocation, which may swap in GPS
 * coordinates for movable buildings, posts it with the nearest building to fusionStore and hands
 * it to the listener.
 */
package es.zaltaren.sdk.internal

import android.content.Context
import android.hardware.Sensor
import android.os.Handler
import es.zaltaren.sdk.ZaltarenSdk
import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.internal.util.BuildingCustomFieldsUtils
import es.zaltaren.sdk.location.LocationRequest
import es.zaltaren.sdk.location.OutdoorLocationOptions
import es.zaltaren.sdk.model.cartography.Building
import es.zaltaren.sdk.model.cartography.Point
import es.zaltaren.sdk.model.location.Angle
import es.zaltaren.sdk.model.location.CartesianCoordinate
import es.zaltaren.sdk.model.location.Coordinate
import es.zaltaren.sdk.model.location.Location
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel

internal class ZaltarenPositioner {
  /**
   * Chosen once at construction from the debug-log option.
   */
  val logger: Logger =
    if (SdkState.options.saveDebugLogs()) DebugLogger() else NoOpLogger()

  var started = false
  var indoorActive = false
  val scanner: UnifiedScanner = SdkState.scanner
  val indoorFilter = LocationTracker()
  var errorCount = 0
  lateinit var locationRequest: LocationRequest
  var computedRequest = LocationRequest.Builder().build()
  /**
   * While true, the tick loop in scheduleTick skips its outdoor fix; dispatchLocation clears it on
   * each indoor fix.
   */
  var locationPending = false
  /**
   * Set by start; indoorCallback dereferences it with !!, so it must be set before indoor tracking
   * begins.
   */
  var listener: LocationCallback? = null
  var computeHandler: Handler? = null
  var computeRunnable: Runnable? = null
  /**
   * Delay before the first compute task, set in the STARTED branch of onStateChanged.
   */
  var detectionIntervalMs = 0
  val outdoorProvider = OutdoorLocationProvider()
  val fusionStore = LocationDispatcher()
  var prioritizeIndoor = false
  var startTime: Long = 0
  /**
   * Keeps scheduleTick to one running loop; cancelTick resets it.
   */
  var computeScheduled = false
  val buildingStore = PassableMetadata()
  var preferredEnvironment: EnvironmentSelector.PositioningMode = EnvironmentSelector.PositioningMode.OUTDOOR
  /**
   * Errors and state changes from the indoor tracker go straight to the listener. Indoor fixes are
   * forwarded only when dead reckoning is requested, through sendLocation(location, false) into
   * onLocation.
   */
  val indoorCallback = object : LocationCallback {
    override fun onError(error: Error) {
      listener!!.onError(error)
    }

    override fun onStateChanged(state: InitState) {
      listener!!.onStateChanged(state)
    }

    override fun onLocation(location: Location) {
      if (locationRequest.useDeadReckoning()) {
        sendLocation(location, false)
      }
    }
  }
  var detectionHandler: Handler? = null
  var detectionRunnable: Runnable? = null
  var gpsProximityDetector: NearestBuildingFinder? = null
  var buildingDetector: BuildingDetector? = null
  /**
   * Read with !! by onLocation, notifyLocation and findBuilding, so it must be non-null before
   * fixes arrive.
   */
  var buildings: List<Building>? = null
  var detectionJob: ModelApsDataSource? = null
  var indoorSource: GeofencePolygons? = null
  var realtimeHandler: Handler? = null
  var realtimeRunnable: Runnable? = null
  var updateIntervalMs = 1000
  var context: Context? = null
  var lastBuildingId = ""
  var lastIndex = 0
  var lastState = 0
  var state: InitState
  var detectionState: EnvironmentSelector? = null

  companion object {
    const val TAG = "ZaltarenPositioner"
  }

  /**
   * Starting in STOPPED makes a stop() before start return right after the detector cleanup.
   */
  init {
    SdkState.locationTracker.reset()
    state = InitState.STOPPED
  }

  /**
   * With no listener the error is only logged.
   */
  fun sendError(error: Error) {
    logger.log("send error: " + error)
    if (listener != null) {
      listener!!.onError(error)
    }
  }

  /**
   * The state is recorded before notifying, because onStateChanged checks it for STARTED and stop
   * checks it for STOPPED.
   */
  fun sendState(state: InitState) {
    this.state = state
    logger.log("send state: " + state)
    if (listener != null) {
      listener!!.onStateChanged(state)
    }
  }

  /**
   * Must run before any other method that reads locationRequest, because it is lateinit and is
   * first assigned here.
   */
  fun start(
    context: Context,
    locationCallback: LocationCallback,
    locationRequest: LocationRequest,
    startTime: Long
  ) {
    listener = locationCallback
    this.locationRequest = locationRequest
    errorCount = 0
    started = false
    indoorActive = false
    // Period in ms of the outdoor tick loop in scheduleTick. 0 (the remote default) keeps one
    // second, as the compute interval does; a 0 ms loop would resend the fix without pause.
    updateIntervalMs = locationRequest.outdoorLocationOptions.updateInterval.takeIf { it > 0 } ?: 1000
    this.startTime = startTime

    val detector = locationRequest.outdoorLocationOptions.buildingDetector

    // Propagate the outdoor quality settings to the outdoor provider.
    outdoorProvider.setMinimumAccuracy(this.locationRequest.outdoorLocationOptions.minimumOutdoorLocationAccuracy)
    outdoorProvider.setOutdoorPositionsEnabled(this.locationRequest.outdoorLocationOptions.isOutdoorPositionsEnabled)

    if (detector === OutdoorLocationOptions.BuildingDetector.GPS_PROXIMITY) {
      // GPS / lat-long based building detection.
      indoorFilter.preloadEnabled = false
      gpsProximityDetector = NearestBuildingFinder()
    } else {
      // WiFi / BLE scans based building detection.
      val useWifi = locationRequest.useWifi() || detector.useWifi()
      val useBle = locationRequest.useBle() || detector.useBle()
      indoorFilter.preloadEnabled = locationRequest.outdoorLocationOptions.centerPositionInBuildingDuringTransition()
      scanner.showNotification(
        ForegroundNotificationHolder.notification,
        useWifi,
        useBle,
        this.locationRequest.autoEnableBleDuringPositioning()
      )
      val matcher = ApScanMatcher(SdkState.database.modelApsDao(), 1)
      // Scan matching for building detection runs on the IO dispatcher.
      val safeDispatcher = Dispatchers.IO
      val buildingInput =
        ScansBuildingDetector(detector, scanner, matcher, logger, safeDispatcher)
      buildingDetector = BuildingDetector(buildingInput)
      // Runs until onBuildingDetected stops it (unless it is always on) or until stop.
      buildingDetector!!.start()
      logger.log("scansBasedBuildingDetector: : start")
    }

    prioritizeIndoor = SdkState.options.hasToPrioritizeIndoorOverGps()
    val buildingLoader = SdkState.buildingLoader
    // The fetched buildings are delivered to a BuildingsHandler that holds this positioner.
    buildingLoader.fetchBuildings(
      NetworkOptionsHolder(NetworkOptionsHolder.Builder()).applyOptions(null),
      ForwardingHandler(buildingLoader, BuildingsHandler(this))
    )
    this.context = context

    // Start first with outdoor positioning.
    lastIndex = 0
    lastState = 0
    // notifyLocation later casts detectionState to OpenSkyDetector, and this is the value it
    // finds.
    detectionState = OpenSkyDetector().apply {
      config = OutdoorPositionConfig.fromOptions(locationRequest.outdoorLocationOptions)
        .also { environment = it.environment }
    }
    outdoorProvider.start(context)

    // Start the rotation vector sensor; stop() unregisters it.
    val comp = SdkState.sensorRegistration
    // Only one rotation listener may be registered at a time, so starting again while one is still
    // stored throws.
    if (comp.sensorListener != null) {
      throw RuntimeException("alguien no paro...antes de rearrancar...")
    }
    val rotationListener = RotationVectorListener()
    comp.sensorListener = rotationListener
    val sensor: Sensor? = comp.sensor
    if (sensor != null) {
      // A 62500 µs sampling period gives about 16 readings per second. Without a rotation vector sensor
      // the listener is stored but never registered.
      comp.sensorManager.registerListener(rotationListener, sensor, 62500)
    }

    // The INITIALIZING branch posts InitializingTask one second later and reports the state to the
    // listener.
    onStateChanged(InitState.INITIALIZING)
  }

  /**
   * Called when a new building is detected.
   */
  fun onBuildingDetected(building: Building) {
    // Prepare indoor and check that we are not in indoor already.
    if (!locationRequest.outdoorLocationOptions.isScansBasedDetectorAlwaysOn && buildingDetector != null) {
      // This else-if means an active indoor tracker is checked only when the scans detector is
      // always on or absent. It is kept for the same building and reset for another.
      buildingDetector!!.stop()
      logger.log("scansBasedBuildingDetector: : stop")
    } else if (indoorFilter.isActive()) {
      // If tracker is already running in same building as detected fallback gracefully.
      if (indoorFilter.buildingIdentifier == building.getIdentifier()) return

      // If is running on another building (mismatch performed), stop it forcefully.
      indoorFilter.reset()
    }
    EventTracker.logEvent(
      "Building detected - " + building.getIdentifier(), "time_measurement"
    )

    // Check route points, set building identifier to request.
    val reqBuilder = LocationRequest.Builder(locationRequest).buildingIdentifier(
      building.getIdentifier()
    )
    // Explicit route points in the request take precedence; otherwise the building's points for
    // this device are used. If both are empty, no route points are added.
    val addRoutePoints = locationRequest.isLocationDelimitedByRoute
    if (addRoutePoints) {
      val routePoints = if (locationRequest.routePoints.size > 0) {
        locationRequest.routePoints
      } else {
        building.routePointsForDevice(ZaltarenSdk.getDeviceID())
      }
      if (routePoints.size > 0) {
        reqBuilder.addRoutePoints(routePoints)
      }
    }
    computedRequest = reqBuilder.build()

    // The indoor tracker starts with the building-bound request and the startTime given to start.
    indoorFilter.start(
      indoorCallback, computedRequest, startTime
    )
    logger.log("Starting indoor at " + building.getIdentifier())
    logger.log("Indoor LocationRequest: " + computedRequest)
  }

  /**
   * Outdoor fixes pass through unchanged. An indoor fix in a movable building takes the GPS
   * latitude, longitude and accuracy and a current timestamp, while keeping its floor, cartesian
   * position and other fields.
   */
  fun onLocation(location: Location) {
    var sendLocation = Location.Builder(location)
    if (!location.isOutdoor) {
      var building: Building? = null
      // An identifier matching no building leaves building null, and the fix is then treated as
      // not movable.
      for (b in buildings!!) {
        if (b.getIdentifier() == location.buildingIdentifier) {
          building = b
          break
        }
      }
      val isMovableBuilding: Boolean = building != null && BuildingCustomFieldsUtils.isMovable(building)
      if (isMovableBuilding) {
        val gpsLocation = outdoorProvider.outdoorLocation
        // Without a GPS fix, a movable building's fix keeps its indoor coordinates but is still
        // posted with a PositionContext carrying the building.
        if (gpsLocation != null) {
          val outdoorPosition = Point(
            location.position.buildingIdentifier,
            location.position.floorIdentifier,
            Coordinate(gpsLocation.latitude, gpsLocation.longitude),
            location.position.cartesianCoordinate
          )
          sendLocation = Location.Builder(
            System.currentTimeMillis(), location.provider, outdoorPosition, gpsLocation.accuracy
          ).quality(location.quality).customFields(location.customFields).cartesianBearing(
            location.bearing,
            location.cartesianBearing,
            location.getBearingQuality()
          ).pitch(location.pitch).roll(location.roll).deviceId(location.deviceId)
        }
        val fused = PositionContext(sendLocation.build())
        fused.building = building!!
        notifyLocation(sendLocation.build(), fused)
      } else {
        notifyLocation(sendLocation.build(), null)
      }
    } else {
      notifyLocation(location, null)
    }
    if (listener != null) {
      // The listener gets the fix after fusionStore, built again from the same builder.
      listener!!.onLocation(sendLocation.build())
    }
  }

  fun notifyLocation(sendLocation: Location, positionContext: PositionContext?) {
    // No nearest-building search or post happens when realtime updates are NEVER.
    if (locationRequest.getRealtimeUpdateInterval() !== LocationRequest.RealtimeUpdateInterval.NEVER) {
      val pos: Coordinate = sendLocation.coordinate
      // Compute nearest distance to point
      val buildings = buildings
      // The loop keeps the building whose center is closest, using android.location distances in
      // meters. For example, centers 120 m and 40 m away select the second building. An empty list
      // leaves the identifier "".
      var minDistance = Float.MAX_VALUE

      // position as Location to use location.distanceTo
      val position = android.location.Location("")
      position.latitude = pos.latitude
      position.longitude = pos.longitude
      var buildingWithMinDistance = ""
      for (building in buildings!!) {
        val buildingLocation = android.location.Location("")
        buildingLocation.latitude = building.getCenter().latitude
        buildingLocation.longitude = building.getCenter().longitude
        val distance = buildingLocation.distanceTo(position)
        if (distance < minDistance) {
          minDistance = distance
          buildingWithMinDistance = building.getIdentifier()
        }
      }
      // The posted distance is the one held by detectionState, not the loop minimum; the loop only
      // picks the nearest building's identifier. detectionState must be an OpenSkyDetector.
      minDistance = (detectionState as OpenSkyDetector).lastAverageSnr
      if (positionContext != null) {
        fusionStore.postLocation(
          sendLocation, buildingWithMinDistance, minDistance, positionContext
        )
      } else {
        // Without a context from onLocation, a fresh PositionContext around the fix is posted.
        fusionStore.postLocation(
          sendLocation, buildingWithMinDistance, minDistance, PositionContext(sendLocation)
        )
      }
    }
  }

  /**
   * Polls the latest outdoor location and dispatches it every [updateIntervalMs] ms.
   */
  fun scheduleTick() {
    // A loop already running is not doubled; the flag is reset only by cancelTick.
    if (computeScheduled) {
      return
    }
    // Handler() binds to the calling thread's Looper, so the loop runs on that thread.
    realtimeHandler = Handler()
    realtimeRunnable = Runnable {
      synchronized(this@ZaltarenPositioner) {
        if (!locationPending) {
          // A GPS fix takes precedence over the provider's general outdoor location.
          val outdoorLocation: android.location.Location? = outdoorProvider.gpsLocation
            ?: outdoorProvider.outdoorLocation
          if (outdoorLocation != null) {
            val position = Point(
              Coordinate(
                outdoorLocation.latitude, outdoorLocation.longitude
              )
            )
            val locationBuilder = Location.Builder(
              System.currentTimeMillis(), "ZALTAREN_PROVIDER", position, outdoorLocation.accuracy
            ).deviceId(ZaltarenSdk.getDeviceID().toString()).bearing(
              Angle.fromDegrees(
                outdoorLocation.bearing.toDouble()
              )
            )
            val sensors = LocationSensors.INSTANCE
            // The rotation matrix is attached only when the sensors hold an estimate.
            if (sensors.estimate != null) {
              EventTracker.logEvent("RotationSource: GOOGLE", "rotation_source")
              locationBuilder.rotationMatrix(sensors.estimate!!.rotationMatrix)
            }
            dispatchLocation(locationBuilder.build())
          }
        }
      }
      // The runnable reposts itself every updateIntervalMs, even when no fix was sent, until
      // cancelTick removes it.
      realtimeHandler!!.postDelayed(realtimeRunnable!!, updateIntervalMs.toLong())
    }
    computeScheduled = true
    // The first tick runs at once.
    realtimeHandler!!.postDelayed(realtimeRunnable!!, 0)
  }

  /**
   * A non-null location stops the tick loop and goes to onLocation, through dispatchLocation's
   * logging first when immediate is true. A null location resends the last indoor fix, or falls
   * back to the tick loop.
   */
  fun sendLocation(location: Location?, immediate: Boolean) {
    var location = location
    if (location == null) {
      logger.log("sendLastKnownPosition")
      val indoorLocation: Location?
      synchronized(indoorFilter) {
        indoorLocation = indoorFilter.lastLocation
      }
      if (indoorLocation == null) {
        scheduleTick()
        return
      }
      val outdoorLocation: android.location.Location =
        outdoorProvider.outdoorLocation ?: return
      val indoorTimestamp = indoorLocation!!.time
      val outdoorTimestamp = outdoorLocation.time
      logger.log(
        String.format(
          "sendLastKnownPosition: timestampIndoor: %s timestampOutdoor: %s",
          indoorTimestamp,
          outdoorTimestamp
        )
      )
      // The indoor fix is reused only if it is more than 30 s newer than the outdoor one. For
      // example, outdoor at 100000 ms and indoor at 125000 ms gives 130000 > 125000, so ticking
      // continues. Indoor at 131000 ms is reused.
      if (outdoorTimestamp + 30000 > indoorTimestamp) {
        scheduleTick()
        return
      }
      cancelTick()
      // The stored indoor fix is resent with the current time as its timestamp.
      location = Location.Builder(indoorLocation!!).timestamp(System.currentTimeMillis()).build()
    } else {
      cancelTick()
      if (!immediate) {
        onLocation(location)
        return
      }
    }
    dispatchLocation(location)
  }

  fun onStateChanged(signal: InitState) {
    when (signal) {
      InitState.NO_OUTDOOR_LOCATION -> {
        sendState(InitState.NO_OUTDOOR_LOCATION)
      }

      InitState.STARTED -> {
        EventTracker.logEvent("Start building detection", "time_measurement")
        // A second STARTED while already started reports error 8000 and schedules nothing.
        if (state == InitState.STARTED) {
          sendError(
            ZaltarenUtils.createError(
              8000,
              "The Positioning Service is already running, please stop it first"
            )
          )
          return
        }

        val options: OutdoorLocationOptions = locationRequest.outdoorLocationOptions
        val computeInterval: Int = options.getComputeInterval().toInt()
        // A compute interval of 0 runs ImmediateComputeTask after 1000 ms. Any other value runs
        // PeriodicComputeTask after that many ms; for example, 5000 waits 5 s.
        if (computeInterval == 0) {
          // No compute interval configured: default to one second.
          val handler = Handler()
          computeRunnable = ImmediateComputeTask(this@ZaltarenPositioner)
          detectionIntervalMs = 1000
          computeHandler = handler
        } else {
          // Use the configured compute interval.
          val interval: Int = options.getComputeInterval()
          val handler = Handler()
          computeRunnable = PeriodicComputeTask(this@ZaltarenPositioner)
          detectionIntervalMs = interval
          computeHandler = handler
        }
        computeHandler!!.postDelayed(computeRunnable!!, detectionIntervalMs.toLong())

        // Start the realtime task after one second.
        val handler = Handler()
        detectionHandler = handler
        val task = BuildingDetectionTask(this@ZaltarenPositioner, handler)
        detectionRunnable = task
        // BuildingDetectionTask starts one second later and is given its own handler.
        handler.postDelayed(task, 1000)
        sendState(InitState.STARTED)
      }

      InitState.INITIALIZING -> {
        val rebootHandler = Handler()
        val rebootComputer = InitializingTask(this, rebootHandler)
        rebootHandler.postDelayed(rebootComputer, 1000)
        sendState(InitState.INITIALIZING)
      }

      // Other states are ignored here.
      InitState.STOPPED -> stop()

      else -> {}
    }
  }

  /**
   * Logs the location and forwards it to [onLocation].
   *
   * @param location
   */
  fun dispatchLocation(location: Location) {
    // The log line reads, for example, "indoor building: B floor: F x: 1.0 y: 2.0 acc: 3.0" or
    // "outdoor lat: .. lon: .. acc: ..".
    val sb = StringBuilder()
    val accuracy: Float = when {
      location.isIndoor -> {
        locationPending = false
        val cartesian: CartesianCoordinate = location.cartesianCoordinate
        sb.append("indoor")
          .append(" building: ").append(location.buildingIdentifier)
          .append(" floor: ").append(location.floorIdentifier)
          .append(" x: ").append(cartesian.x)
          .append(" y: ").append(cartesian.y)
        location.getAccuracy()
      }

      else -> {
        val coordinate: Coordinate = location.coordinate
        sb.append("outdoor")
          .append(" lat: ").append(coordinate.latitude)
          .append(" lon: ").append(coordinate.longitude)
        location.getAccuracy()
      }
    }
    sb.append(" acc: ").append(accuracy)
    // The indoor tracker's isIndoor flag follows each dispatched fix.
    indoorFilter.isIndoor = (location.isIndoor)
    logger.log("send location: " + sb.toString())
    onLocation(location)
  }

  fun stop() {
    logger.log("Stop indoor-outdoor")
    logger.clear()

    // Stop wifi scanner.
    if (buildingDetector != null) {
      scanner.stop()
      buildingDetector!!.stop()
      if (detectionJob != null) {
        detectionJob!!.cancel()
      }
    }
    if (state == InitState.STOPPED) {
      return
    }
    indoorFilter.reset()

    // Stop the outdoor provider.
    if (outdoorProvider.isStarted) {
      outdoorProvider.stop()
    }
    // Pairs with the rotation listener registered in start, which throws if a listener is still
    // stored.
    SdkState.sensorRegistration.unregisterSensorListener()

    // Stop any pending code.
    cancelTick()
    // Both the compute and the detection tasks are removed, so no posted task runs after STOPPED
    // is sent.
    if (computeHandler != null && computeRunnable != null) {
      computeHandler!!.removeCallbacks(computeRunnable!!)
    }
    if (detectionHandler != null && detectionRunnable != null) {
      detectionHandler!!.removeCallbacks(detectionRunnable!!)
    }
    sendState(InitState.STOPPED)
  }

  fun cancelTick() {
    // computeScheduled is reset only if a tick loop was ever created.
    if (realtimeHandler != null && realtimeRunnable != null) {
      computeScheduled = false
      realtimeHandler!!.removeCallbacks(realtimeRunnable!!)
    }
  }

  /**
   * Returns Building.EMPTY when no building matches.
   */
  fun findBuilding(identifier: String): Building {
    for (building in buildings!!) {
      if (building.getIdentifier() == identifier) return building
    }
    return Building.EMPTY
  }

  /**
   * Either resends the last indoor fix or keeps the outdoor tick loop, following sendLocation's
   * null branch.
   */
  fun sendLastKnownPosition() {
    sendLocation(null, false)
  }

  fun postDelayed(handler: Handler, runnable: Runnable, delayMs: Int) {
    handler.postDelayed(runnable, delayMs.toLong())
  }

  /**
   * Resets only the indoor tracker; detectors, the outdoor provider and handler tasks keep
   * running.
   */
  fun stopIndoor() {
    indoorFilter.reset()
    logger.log("stop indoor")
  }
}
