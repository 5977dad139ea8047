/*
 * Coordinates a location session. start and stop bring the phone server, dead reckoning, status
 * monitoring, session logs and inertial recording up and down; when external locations are
 * configured, start instead polls ExternalLocationManager. As the engine listener, it logs every
 * message and response and turns positioning responses into Location objects. Those are either
 * broadcast locally under the ZALTAREN_POSE action or handed to dead reckoning, and status changes
 * go out through LocationStatusNotifier. initialize must run before start, and start sets the
 * locationRequest that toLocation and the poller read.
 */
package es.zaltaren.sdk.internal

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.NetworkInfo
import android.os.Build
import android.os.Handler

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.protobuf.AbstractMessageLite

import es.zaltaren.sdk.ZaltarenSdk
import es.zaltaren.sdk.location.ExternalLocation
import es.zaltaren.sdk.location.LocationRequest
import es.zaltaren.sdk.location.LocationStatus
import es.zaltaren.sdk.location.util.CoordinateConverter
import es.zaltaren.sdk.model.cartography.Building
import es.zaltaren.sdk.model.cartography.Point
import es.zaltaren.sdk.model.location.Angle
import es.zaltaren.sdk.model.location.CartesianCoordinate
import es.zaltaren.sdk.model.location.Coordinate
import es.zaltaren.sdk.model.location.Location
import es.zaltaren.sdk.v1.messages.Messages
import es.zaltaren.sdk.v1.messages.Responses
import es.zaltaren.sdk.v1.nat.NativePedometer
import es.zaltaren.sdk.v1.provider.common.ServerBase

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList
import java.util.Date
import java.util.EnumMap
import java.util.HashMap
import java.util.Locale
import java.util.Timer

/**
 * The ServerDispatcher object will manage the different location sources while those can
 * be either provided by internal positioning services or external location providers.
 */
internal class ServerDispatcher(
    var positionMapper: PositionMapper,
    var positionLog: SessionLog,
    val logSink: SessionHeaderSink,
    var converter: CoordinateConverter?,
    val logPhoneLocations: Boolean) : EngineListener {

    /**
     * initialize registers the PHONE entry; stop cancels every entry and, if the active server had
     * started, stops every entry.
     */
    val servers: EnumMap<ServerBase.ServerDescriptor, ServerBase> =
        EnumMap(ServerBase.ServerDescriptor::class.java)
    /**
     * Handler() binds to the Looper of the thread that constructs the dispatcher, so the poller
     * runs on that thread.
     */
    var handler = Handler()

    /**
     * Passed to the active server's start on each start.
     */
    var updateInterval = 1000

    var pollingActive = false
    /**
     * Re-posts itself after every run, whether or not a location was available, so polling
     * continues until stop removes it; building and locationRequest must be non-null by then.
     */
    var locationPoller: Runnable = object : Runnable {
        override fun run() {
            val externalLocationStorage = ExternalLocationManager.getInstance()
            // The last external location is read while holding the storage object's monitor.
            val externalLocation: ExternalLocation? = synchronized(externalLocationStorage) {
                externalLocationStorage.lastLocation
            }
            if (externalLocation != null) {
                val point =
                    Point(
                        building!!.identifier,
                        externalLocation.floorId,
                        Coordinate(externalLocation.latLng.latitude, externalLocation.latLng.longitude)
                    )
                // External fixes get the provider "INPHONE", the current time and an accuracy of
                // 0.
                val location = Location.Builder(
                    System.currentTimeMillis(),
                    "INPHONE",
                    point,
                    0f
                ).build()
                if (logPhoneLocations)
                    logger.log(location.toString())
                broadcastLocation(location)
            }
            // Uses the request's interval as the delay; an interval of 2000, for example, polls
            // about every two seconds.
            handler.postDelayed(this, locationRequest!!.interval.toLong())
        }
    }

    /**
     * Set once by initialize; any later initialize call returns early.
     */
    var initialized = false

    /**
     * Overwritten by each start from the request.
     */
    var useDeadReckoning = true
    /**
     * Created on the first start that asks for dead reckoning and reused by later starts.
     */
    var deadReckoning: DeadReckoningController? = null
    var coordinateConverter: CoordinateConverter? = null
    var lastLocation: Location? = null
    var locationRequest: LocationRequest? = null
    /**
     * Session identifier stamped into every response, the status tracker, the log writer and the
     * header and inertial file names.
     */
    var timestampSession = 0L

    var activeServer: ServerBase? = null
    var inertialRecorder: InertialSensorRecorder? = null
    var building: Building? = null

    var broadcaster: LocalBroadcastManager? = null
    var statusTracker: SensorStatusMonitor? = null

    var cartographyFile: CartographyStore? = null

    /**
     * Chosen once per instance from the debug-log option; the other choice discards what it is
     * given.
     */
    private val logger: Logger = if (SdkState.options.saveDebugLogs()) DebugLogger() else NoOpLogger()

    /**
     * Sets up what start() needs: the engine's PHONE server, the broadcaster, the status tracker,
     * the model store and the inertial recorder.
     */
    @Synchronized
    fun initialize(context: Context) {
        // @Synchronized plus this flag make concurrent or repeated calls build a single set of
        // components.
        if (initialized) return
        broadcaster = LocalBroadcastManager.getInstance(context)
        statusTracker = SensorStatusMonitor(context, StatusMessageSender(this))
        cartographyFile = CartographyStore()
        inertialRecorder = InertialSensorRecorder(LocationSensors.getInstance())
        // The PHONE server is given this dispatcher, which is the EngineListener whose onMessage
        // and onResponse log what arrives.
        servers[ServerBase.ServerDescriptor.PHONE] = ServerBase(context, this)
        initialized = true
    }

    @Synchronized
    fun start(request: LocationRequest, reuseLocationCache: Boolean) {
        if (!this.initialized) {
            throw java.lang.IllegalStateException(
                "ServerDispatcher is not initialized. You must call initialize() first"
            )
        }

        this.locationRequest = request
        this.useDeadReckoning = request.useDeadReckoning()

        if (this.useDeadReckoning) {
            if (this.deadReckoning == null) {
                this.deadReckoning = DeadReckoningController(this)
            }
            this.deadReckoning!!.start()
        }

        // Clear the previously calculated points and locations
        this.positionMapper.pendingIds = ArrayList()
        this.positionMapper.pendingTimestamps = ArrayList()
        this.positionMapper.locationRequest = request

        // In external mode only the poller is posted; no server, logs or monitoring are started.
        if (!ZaltarenSdk.configuration().getUseExternalLocaltions()) { // There is no point in using this servers
            activeServer = servers[ServerBase.ServerDescriptor.PHONE]

            val tracker = statusTracker!!
            tracker.sessionStart = timestampSession
            // Start watching connectivity and device state changes
            val monitor = tracker.monitor
            // The started flag makes monitoring set-up run once per monitor, and set-up is skipped
            // while no callback is set.
            if (monitor.callback != null && !monitor.started) {
                val checkTask = monitor.CheckTask()
                val timer = Timer()
                monitor.timer = timer
                // Timer semantics: the first check runs after 10 s, then every 60 s, on the
                // timer's own thread.
                timer.scheduleAtFixedRate(checkTask, 10000, 60000)
                synchronized(monitor) {
                    // The network state starts as UNKNOWN for this registration.
                    monitor.networkState = NetworkInfo.State.UNKNOWN
                    val filter = IntentFilter()
                    filter.addAction("android.intent.action.SCREEN_ON")
                    filter.addAction("android.intent.action.SCREEN_OFF")
                    filter.addAction("android.net.wifi.STATE_CHANGE")
                    filter.addAction("android.net.wifi.WIFI_STATE_CHANGED")
                    filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED")
                    filter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
                    filter.addAction("android.intent.action.AIRPLANE_MODE")
                    filter.addAction("android.net.wifi.SCAN_RESULTS")
                    val sdkInt = Build.VERSION.SDK_INT
                    // From API level 19 the location mode change action is watched, and below it
                    // the providers change action; the receiver is told which one was registered.
                    val locationAction = if (sdkInt >= 19) {
                        "android.location.MODE_CHANGED"
                    } else {
                        "android.location.PROVIDERS_CHANGED"
                    }
                    filter.addAction(locationAction)
                    // Power-save changes are added from API level 21 and idle-mode changes from
                    // API level 23.
                    if (sdkInt >= 21) {
                        filter.addAction("android.os.action.POWER_SAVE_MODE_CHANGED")
                    }
                    if (sdkInt >= 23) {
                        filter.addAction("android.os.action.DEVICE_IDLE_MODE_CHANGED")
                    }
                    val receiver = ConnectivityReceiver(monitor, locationAction)
                    monitor.receiver = receiver
                    monitor.context.registerReceiver(receiver, filter)
                }
                synchronized(monitor) {
                    // An immediate connectivity check is posted on the main handler instead of
                    // waiting 10 s for the timer's first run.
                    SdkState.mainHandler.post(ConnectivityCheck(monitor))
                }
                monitor.started = true
            }

            // get location cache
            val locationCache: Location? = SdkState.positionCache.getCachedLocation()
            // The cached location is used only when the request allows it, the last stored
            // location was indoor and the cache is in the requested building; a cache from
            // building "B1" is ignored for a request on "B2".
            if (request.useLocationsCache()) {
                val storedLocation: Location? = LocationCache.lastLocation
                if ((storedLocation?.isIndoor ?: false) && locationCache != null &&
                    locationCache.buildingIdentifier == request.buildingIdentifier
                ) {
                    val server = activeServer!!
                    server.useCachedLocation = true
                    server.cachedLocation = locationCache
                }
            }

            activeServer!!.start(this.updateInterval)
            // With reuseLocationCache true, no new session logs, inertial file or header are
            // created for this start.
            if (!reuseLocationCache) {
                //Init Indoor Location Log
                var mallCachePath = ""
                // Without a current model, the log writer and the header get an empty cache path
                // and a null modification date.
                var mallLastModified: Date? = null
                val mall = cartographyFile!!.currentModel
                if (mall != null) {
                    mallCachePath = mall.cachePath
                    mallLastModified = mall.lastModified()
                }
                val logWriter = positionLog as SessionLogWriter
                synchronized(logWriter) {
                    logWriter.request = request
                    val realtimeUpdateInterval = request.realtimeUpdateInterval
                    val batterySaver = LocationRequest.RealtimeUpdateInterval.BATTERY_SAVER
                    // The battery saver preset uses its own interval, and every other setting uses
                    // 900000 ms (15 minutes); the first upload is posted with that delay.
                    if (realtimeUpdateInterval == batterySaver) {
                        logWriter.uploadInterval = batterySaver.interval
                    } else {
                        logWriter.uploadInterval = 900000
                    }
                    logWriter.sessionTimestamp = timestampSession
                    logWriter.cachePath = mallCachePath
                    logWriter.cacheLastModified = mallLastModified
                    logWriter.fileIndex = 1
                    // A message log and its location log left from a previous session are archived together
                    val files = logWriter.directory.listFiles()
                    // Leftover files are archived only when there are exactly two and they share a
                    // session name: "S1.proto.sim" and "S1_loc.proto.sim" both strip to "S1". The
                    // "_loc.proto.sim" suffix is removed first, because the other order would
                    // leave "S1_loc".
                    if (files.size == 2) {
                        val first = files[0]
                        val second = files[1]
                        val sessionName = first.name.replace("_loc.proto.sim", "").replace(".proto.sim", "")
                        if (sessionName == second.name.replace("_loc.proto.sim", "").replace(".proto.sim", "")) {
                            logWriter.archive(arrayOf(first, second), sessionName)
                        }
                    }
                    SessionLog.notifyListener(logWriter.listener)
                    logWriter.running = true
                    // Files are opened after running is set and before the first upload is
                    // scheduled.
                    logWriter.openFiles()
                    logWriter.handler.postDelayed(logWriter.uploadTask, logWriter.uploadInterval.toLong())
                }
                (positionLog as SessionLogWriter).startMessage = activeServer!!.buildStartMessage()

                val recorder = inertialRecorder!!
                // When the recorder is enabled, its writer gets a file named
                // Inertial_<session>_<now ms>_<formatted date> in the "inertial" directory. The
                // recorder joins the sensor hub's listeners only after the writer is set to
                // recording.
                if (recorder.enabled) {
                    val currentTimeMillis = System.currentTimeMillis()
                    val inertialWriter = recorder.writer
                    synchronized(inertialWriter) {
                        inertialWriter.startTime = currentTimeMillis
                        val directory = StorageDirs.directory("inertial")
                        val fileName = String.format(
                            Locale.getDefault(),
                            "Inertial_%d_%d_%s",
                            timestampSession,
                            currentTimeMillis,
                            DateFormats.fileDate.format(Date(currentTimeMillis))
                        )
                        inertialWriter.file = File(directory, fileName)
                        inertialWriter.recording = true
                    }
                    val hub = recorder.sensorHub
                    synchronized(hub) {
                        hub.listeners.add(recorder)
                    }
                }

                // The header is written length-delimited to <prefix>_<session>. On IOException it
                // is dropped silently and onHeaderWritten is not called.
                val headerWriter = logSink as SessionHeaderWriter
                val header: AbstractMessageLite<*, *> = Converters.toSessionHeader(
                    headerWriter.context,
                    request,
                    timestampSession,
                    mallCachePath,
                    mallLastModified
                )
                val headerFile = File(headerWriter.directory, headerWriter.filePrefix + "_" + timestampSession.toString())
                try {
                    FileOutputStream(headerFile).use { header.writeDelimitedTo(it) }
                    headerWriter.onHeaderWritten()
                } catch (e: IOException) {
                }
            }
            // Replaced on each start with a listener built from this request.
            statusTracker!!.statusListener = OptionsStatusListener(request)
        } else {
            handler.post(this.locationPoller)
        }
    }

    /**
     * Receivers get a new Location built from the given one, under the extra key, through
     * LocalBroadcastManager; broadcaster must already be set by initialize.
     */
    fun broadcastLocation(location: Location) {
        val intent = Intent("ZALTAREN_POSE")
        val locationCopy = Location.Builder(location).build()
        intent.putExtra(
            "es.zaltaren.sdk.v1.provider.ZALTAREN_LOCATION",
            locationCopy
        )
        broadcaster!!.sendBroadcast(intent)
    }

    override fun onMessage(message: Messages.ZaltarenMessage) {
        // PING messages skip the phone-in-hand check but are still logged like every other
        // message.
        if (message.submessageCase != Messages.ZaltarenMessage.SubmessageCase.PING) {
            val tracker = statusTracker!!
            val phoneInHand = LocationSensors.getInstance().phoneInHand
            // A status message is sent only when the phone-in-hand state differs from the last one
            // recorded.
            if (tracker.currentStatus != phoneInHand) {
                // Set first: the status message sent comes back through onMessage.
                tracker.currentStatus = phoneInHand
                tracker.sendFeatureActive(
                    Messages.Feature.Features.PHONE_IN_HAND,
                    phoneInHand
                )
            }
        }
        (positionLog as SessionLogWriter).writeMessage(message)
        logger.log(message.toString())
    }

    override fun onResponse(response: Responses.Response) {
        // Every response is rebuilt with this session's timestamp before it is logged or turned
        // into a location; the write happens under the log writer's lock.
        var response = response
        response = Responses.Response.newBuilder(response)
            .setTimestampSession(timestampSession)
            .build()

        val logWriter = positionLog as SessionLogWriter
        synchronized(logWriter) {
            logWriter.writeResponse(response, logWriter.responseStream)
        }

        // Cases follow the declaration order of the response submessages
        when (response.responseSubmessageCase) {
            // Positioning responses without a pose are ignored.
            Responses.Response.ResponseSubmessageCase.POSITIONING -> if (response.positioning.hasPose()) {
                val location = toLocation(response)
                lastLocation = location

                if (logPhoneLocations && response.provider == ResponseProvider.INPHONE) {
                    logger.log(location.toString())
                }
                // lastLocation and the cache are updated even when the fix then goes to dead
                // reckoning instead of being broadcast.
                LocationCache.lastLocation = location

                if (this.useDeadReckoning) {
                    val deadReckoning = this.deadReckoning
                    if (deadReckoning != null) {
                        // The running flag is read under the controller's lock both before and
                        // after start; if start leaves it stopped, the fix is dropped without a
                        // broadcast.
                        val running = synchronized(deadReckoning) { deadReckoning.running }
                        if (!running) {
                            deadReckoning.start()
                        }
                        val locationToSend = Location.Builder(toLocation(response)).build()
                        val stillRunning = synchronized(deadReckoning) { deadReckoning.running }
                        if (!stillRunning) {
                            return
                        }
                        // Dead reckoning takes the server pose instead of it being broadcast here
                        deadReckoning.serverLocation = locationToSend
                        // With dead reckoning active, the method returns below without
                        // broadcasting; the pedometer receives x, y and the cartesian bearing in
                        // radians, as floats.
                        val pedometer: NativePedometer? = deadReckoning.pedometer
                        pedometer?.setServerPose(
                            locationToSend.cartesianCoordinate.x.toFloat(),
                            locationToSend.cartesianCoordinate.y.toFloat(),
                            locationToSend.cartesianBearing.radians().toFloat()
                        )
                        return
                    }
                }
                // Reached when dead reckoning is off for the request or no controller exists yet.
                broadcastLocation(location)
            }
            Responses.Response.ResponseSubmessageCase.USER_NOT_IN_BUILDING -> {
                // running is cleared only when a pedometer exists; the next positioning fix then
                // sees it stopped and calls start again.
                lastLocation = null
                if (useDeadReckoning) {
                    val deadReckoning = this.deadReckoning
                    if (deadReckoning != null) {
                        synchronized(deadReckoning) {
                            val pedometer: NativePedometer? = deadReckoning.pedometer
                            if (pedometer != null) {
                                pedometer.stopDeadReckoning()
                                deadReckoning.running = false
                            }
                        }
                    }
                }
                LocationStatusNotifier.publish(LocationStatus.USER_NOT_IN_BUILDING)
            }
            // CALCULATING and RECALCULATING publish the same status; other submessages are
            // ignored.
            Responses.Response.ResponseSubmessageCase.CALCULATING,
            Responses.Response.ResponseSubmessageCase.RECALCULATING -> LocationStatusNotifier.publish(LocationStatus.CALCULATING)
            else -> {
            }
        }
    }

    /**
     * Stops all servers and the external location polling.
     *
     * @param reuseLocationCache Set this flag to keep the session logs open.
     */
    @Synchronized
    fun stop(reuseLocationCache: Boolean) {
        // Every server is cancelled, even if none was started.
        for (server in servers.values) {
            server.cancel()
        }

        // Removing the poller ends external polling, since the poller re-posts itself after each
        // run.
        handler.removeCallbacks(locationPoller)

        // Stopping the servers, closing the logs and stopping the status tracker happen only while
        // the active server reports started.
        if (activeServer != null && activeServer!!.isStarted()) {
            for (server in servers.values) {
                server.stop()
            }

            if (!reuseLocationCache) {
                val logWriter = positionLog as SessionLogWriter
                synchronized(logWriter) {
                    if (logWriter.running) {
                        // The pending upload is removed before the streams are closed and both
                        // files are archived under the name for the current file index.
                        logWriter.handler.removeCallbacks(logWriter.uploadTask)
                        synchronized(logWriter) {
                            if (logWriter.running) {
                                try {
                                    logWriter.messageStream.close()
                                    logWriter.responseStream.close()
                                } catch (e1: IOException) {
                                    e1.printStackTrace()
                                }
                            }
                        }
                        logWriter.archive(
                            arrayOf(logWriter.messageFile, logWriter.responseFile),
                            logWriter.fileName(logWriter.fileIndex)
                        )
                        // running is cleared and the listener notified after archiving, matching
                        // the order used in start.
                        logWriter.running = false
                        SessionLog.notifyListener(logWriter.listener)
                    }
                }
                val recorder = inertialRecorder!!
                // The recorder leaves the sensor hub before its writer flushes pending data and
                // stops recording.
                synchronized(recorder) {
                    if (recorder.enabled) {
                        val hub = recorder.sensorHub
                        synchronized(hub) {
                            hub.listeners.remove(recorder)
                        }
                        val inertialWriter = recorder.writer
                        synchronized(inertialWriter) {
                            inertialWriter.flush(inertialWriter.pendingData)
                            inertialWriter.recording = false
                        }
                    }
                }
            }

            statusTracker!!.stop()
        }

        // Dead reckoning is stopped whatever the server state.
        if (useDeadReckoning) {
            if (deadReckoning != null) deadReckoning!!.stop()
        }
        // In external mode, the listeners registered on ExternalLocationManager are cleared.
        if (ZaltarenSdk.configuration().getUseExternalLocaltions())
             ExternalLocationManager.getInstance().clearListeners()
    }

    /**
     * Requires coordinateConverter and locationRequest to be set, or !! throws
     * NullPointerException. The building comes from the request and the floor is the response's
     * level number as a string.
     */
    fun toLocation(response: Responses.Response): Location {
        val converter: CoordinateConverter = coordinateConverter!!
        val buildingIdentifier = locationRequest!!.buildingIdentifier

        val positioning = response.positioning
        val pose = positioning.pose
        val cartesianCoordinate = CartesianCoordinate(pose.x.toDouble(), pose.y.toDouble())
        val latLng = converter.toCoordinate(cartesianCoordinate)
        val point = Point(
            buildingIdentifier,
            positioning.level.toString(),
            latLng,
            cartesianCoordinate
        )

        val customFields = HashMap<String, String>()
        // An area identifier of 0 adds no custom field.
        if (positioning.areaIdentifier != 0) {
            customFields["area_identifier"] = Integer.toString(positioning.areaIdentifier)
        }

        // Negative yaw is shifted once by 360 degrees: a yaw of -π/2 gives -90, then 270.
        var bearingDegrees = Math.toDegrees(pose.yaw.toDouble()).toFloat()
        if (bearingDegrees < 0) {
            bearingDegrees += 360.0f
        }
        // The cartesian bearing instead goes through the converter's toAngle and is shifted by 90
        // degrees. Its quality is HIGH only when yaw has converged, while the location quality
        // follows positioning.converged.
        val cartesianBearing =
            Angle.fromDegrees(converter.toAngle(Angle.fromRadians(pose.yaw.toDouble())).degrees() + 90.0)
        var quality = Location.Quality.LOW
        if (positioning.yawConverged) {
            quality = Location.Quality.HIGH
        }

        // The accuracy is the positioning radius and the provider is ZALTAREN_PROVIDER; the device
        // id is attached as a string.
        val location = Location.Builder(
            response.timestamp,
            ZALTAREN_PROVIDER,
            point,
            positioning.radius
        )
            .quality(if (positioning.converged) Location.Quality.HIGH else Location.Quality.LOW).customFields(
                customFields
            )
            .deviceId(ZaltarenSdk.getDeviceID().toString())
            .cartesianBearing(Angle.fromDegrees(bearingDegrees.toDouble()), cartesianBearing, quality)
            .build()

        return location
    }


    companion object {
        private const val ZALTAREN_PROVIDER = "ZALTAREN_PROVIDER"
    }
}
