/*
 * Runs the SDK's location manager on Android. requestLocationUpdates schedules a start 500 ms
 * ahead; the start merges local or remote configuration into the request, validates it, copies its
 * switches into Features, and then starts and binds PositioningService. The service pushes
 * locations and statuses back through PrefetchLocationListener into this class, which passes them
 * on to the registered listeners. A stop cancels any scheduled start, clears the session's
 * request, and unbinds and stops the service; a null session request is what makes late start
 * steps back off. Route and followed-device changes arrive through updateLocationParameters, and
 * route results come back by local broadcast, matched to pending updates by route id.
 */
package es.zaltaren.sdk.internal

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import es.zaltaren.sdk.internal.ZaltarenError as ErrorImpl
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import es.zaltaren.sdk.ZaltarenSdk
import es.zaltaren.sdk.configuration.network.NetworkOptions
import es.zaltaren.sdk.configuration.network.NetworkOptionsImpl
import es.zaltaren.sdk.location.ExternalArData
import es.zaltaren.sdk.location.ExternalLocation
import es.zaltaren.sdk.location.GeofenceListener
import es.zaltaren.sdk.location.LocationListener
import es.zaltaren.sdk.location.LocationManager
import es.zaltaren.sdk.location.LocationParametersUpdate
import es.zaltaren.sdk.location.LocationParametersUpdateListener
import es.zaltaren.sdk.location.LocationRequest
import es.zaltaren.sdk.location.LocationRequest.RealtimeUpdateInterval
import es.zaltaren.sdk.location.LocationStatus
import es.zaltaren.sdk.location.internal.PositioningService
import es.zaltaren.sdk.model.cartography.BuildingInfo
import es.zaltaren.sdk.model.location.Location
import es.zaltaren.sdk.model.location.groundtruth.GroundTruthEvent
import es.zaltaren.sdk.v1.LocationSession
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Implements LocationManager for callers, and LocationListener so that PrefetchLocationListener
 * can forward the service's events back here. As SystemEventListener it receives
 * onTimeSettingsChanged from the TimeSettingsObserver it wires up.
 */
internal class PositioningLocationManager(val indoorLocationManager: LocationUpdatesManager, private val indoorOutdoorLocationManager: IndoorOutdoorLocationManager, private val locationDataManager: RealtimeLocationHandler, private val timeSettingsObserver: TimeSettingsObserver, private val locationValidators: LocationRequestValidators, private var context: Context) : LocationManager, LocationListener, SystemEventReceiver.SystemEventListener {

    companion object {
        const val TAG = "PositioningLocationManager"

        /**
         * The SDK's location manager with its parts: the scanner and sensors the engine session
         * reads, the indoor and global managers, the validators run before each start. The scanner
         * also becomes SdkState.scanner.
         */
        @JvmStatic
        fun create(context: Context, repository: BuildingRepository): PositioningLocationManager {
            val scanner = UnifiedScanner(context, object : WifiStateListener {})
            val sensorService = LocationSensorService(context, Features, ConfiguredScanner(scanner, Features))
            val sessionLog = SessionLogWriter(StorageDirs.directory("positioning_logs"), StorageDirs.directory("positioning_archive"))
            val headers = SessionHeaderWriter(context, StorageDirs.directory("positioning_headers"), "header")
            val dispatcher = ServerDispatcher(PositionMapper(ZaltarenSdk.getDeviceID()), sessionLog, headers, null, false)
            val permissionChecker = LocationPermissionChecker(context)
            val indoor = LocationUpdatesManager(context, repository, LocationState(), permissionChecker,
                LocationSession(context, sensorService, dispatcher))
            // Validators run in this list order, and applyLocationRequest stops at the first one
            // that fails, so the request check precedes the permission checks and the BLE
            // requirement check comes last.
            val validators = LocationRequestValidators(listOf(LocationRequestValidator(),
                LocationPermissionCheck(permissionChecker), BluetoothScanPermissionCheck(permissionChecker), BleRequirementChecker()))
            // The realtime handler passed here is SdkState.realtimeCallback, the same object
            // updateLocationParameters uses for followDevices.
            return PositioningLocationManager(indoor, IndoorOutdoorLocationManager(context), SdkState.realtimeCallback,
                TimeSettingsObserver(context), validators, context).also { SdkState.scanner = scanner }
        }
    }

    /**
     * Session lifecycle as reported by isRunning: STARTING from a start call until the service
     * connects or reports STARTED, STARTED once it connects or a location arrives, and STOPPED
     * after a release or a STOPPED status.
     */
    enum class PositioningState {
        STARTING,
        STOPPED,
        STARTED
    }
    /**
     * Thrown, not reported to listeners, from applyLocationRequest when a caller-supplied
     * foreground notification lacks a channel id on Android O or later.
     */
    inner class NotificationChannelException(message: String) : RuntimeException(message)

    /**
     * Error codes set on the [es.zaltaren.sdk.error.Error] objects built by [buildError]
     */
    enum class LocationErrorCode(val code: Int) {
        LOCATION_SYSTEM_STOPPED(1),
        INVALID_ARGUMENTS(2),
    }

    /**
     * Carries the parameter-update results that updateReceiver listens for, within this app's
     * process.
     */
    private val broadcastManager: LocalBroadcastManager
    /**
     * Bridge handed to the service as its listener. Its locationRequest is the request in effect,
     * and a null value there means no session; the start task and the service connection check it
     * to back off.
     */
    private val locationSession: PrefetchLocationListener

    /**
     * Last applied request with its foreground notification stripped. releaseResources does not
     * clear it, so realtime cleanup and onLocationChanged still read it after a stop.
     */
    private var locationRequest: LocationRequest? = null
    private var positioningService: PositioningService? = null
    /**
     * Runnable for the most recent start call; its identity lets stale remote-configuration
     * callbacks recognise that they were superseded.
     */
    private var pendingStartTask: Runnable? = null
    /**
     * True from bindService until unbindService; it also keeps startServiceTask from binding
     * twice.
     */
    private var bound = false

    private var state = PositioningState.STOPPED
    /**
     * Wall-clock time at which the current session was applied, passed to the service and to
     * realtime scheduling.
     */
    private var startTimeMillis = 0L

    /**
     * Route updates waiting for their result broadcast; cleared when a new request is applied.
     */
    private val pendingUpdates = ArrayList<PendingLocationUpdate>()

    /**
     * Backed by a ConcurrentHashMap, so the notify loops do not throw if listeners are added or
     * removed during a callback.
     */
    private val locationListeners = Collections.newSetFromMap(ConcurrentHashMap<LocationListener, Boolean>())

    /**
     * Bound to the Looper of the thread that constructs the manager; the 500 ms start delay, the
     * start task and its retries all run there.
     */
    private val handler = Handler()

    /**
     * STARTED while a start call waits for its delayed task, STOPPED during stopInternal, null
     * otherwise. A STARTED value makes further start calls return early.
     */
    private var pendingState: PositioningState? = null

    init {
        this.broadcastManager = LocalBroadcastManager.getInstance(context)
        this.locationSession = PrefetchLocationListener(this)
    }

    /**
     * Resolves the final request from local defaults or remote configuration and hands it to
     * applyLocationRequest. With remote config off, the mapper receives an empty list of values,
     * so the merge uses defaults plus the caller's request and applies it synchronously on this
     * thread.
     */
    private fun startLocationRequest(locationRequest: LocationRequest) {
        // A stop or a newer start while the remote configuration is fetched drops this request.
        val task = pendingStartTask
        val callback = RemoteConfigDefaults.LocationRequestCallback { if (pendingStartTask === task) applyLocationRequest(it) }
        val mapper = RemoteConfigDefaults.RemoteConfigMapper
        if (ZaltarenSdk.configuration().isUseRemoteConfig) {
            SdkState.buildingLoader.fetchConfigurations(ConfigurationCallback(callback, locationRequest))
        } else {
            val configs = ArrayList<RemoteConfigurationValue>()
            callback.onLocationRequestReady(
                mapper.mergeLocalConfig(
                    mapper.buildLocationRequest(configs),
                    mapper.buildOutdoorLocationOptions(configs),
                    mapper.buildRouteAdjustment(configs),
                    locationRequest
                )
            )
        }
        // Clearing pendingState here reopens startPositioning to later calls, even while a remote
        // fetch is still outstanding.
        pendingState = null
    }

    /**
     * A null listener drops the prefetcher; otherwise a GeofenceTracker that feeds the listener is
     * attached to the session bridge.
     */
    override fun setGeofenceListener(listener: GeofenceListener?) {
        locationSession.prefetcher = if (listener == null) null else GeofenceTracker(listener, locationSession)
    }

    /**
     * Starts and binds PositioningService for the session's current request; applyLocationRequest
     * posts it and releaseResources removes it.
     */
    private val startServiceTask = object : Runnable {
        override fun run() {

            val request = locationSession.locationRequest
            // No request is in effect, for example because a stop came first, so nothing is
            // started.
            if (request == null) {
                return
            }

            // A previous binding still exists; retry every 500 ms until it is released.
            if (bound) {
                handler.postDelayed(this, 500L)
                return
            }

            // Separate intents are used to bind and to start, both aimed at PositioningService;
            // only the start intent carries the foreground flag.
            val bindIntent = Intent(SdkState.appContext, PositioningService::class.java)

            val appContext = SdkState.appContext
            val isForegroundService = locationSession.locationRequest!!.useForegroundService()
            val outerListener = locationSession

            val intent = Intent(appContext, PositioningService::class.java)
            intent.putExtra("es.zaltaren.sdk.EXTRA_USE_FOREGROUND_SERVICE", isForegroundService)
            if (isForegroundService) {
                // The flags on the shared foregroundServiceState are set and the start is issued
                // under its lock, so anything else locking that object sees the flags and the
                // start together.
                val wrapper = PositioningService.foregroundServiceState
                synchronized(wrapper) {
                    wrapper.foregroundStartRequested = true
                    wrapper.foregroundStarted = false
                    ContextCompat.startForegroundService(appContext, intent)
                }
            } else {
                // startService throws IllegalStateException when Android refuses the start, such
                // as for a background app on Android O or later. The exception is reported as
                // error 8010 to the session bridge, and binding still proceeds.
                try {
                    appContext.startService(intent)
                } catch (e: IllegalStateException) {
                    outerListener.onError(ZaltarenUtils.createError(8010, e.message))
                }
            }

            // BIND_AUTO_CREATE creates the service if it does not exist; the result arrives in
            // connection.
            SdkState.appContext.bindService(bindIntent, connection, Context.BIND_AUTO_CREATE)
            bound = true
        }
    }

    private val connection = object : ServiceConnection {
        // Android calls this on the main thread once the binding is established.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as PositioningService.LocalBinder
            this@PositioningLocationManager.positioningService = binder.service
            // A stop happened between binding and connecting, so the binding is undone and the
            // service is stopped instead of started.
            if (locationSession.locationRequest == null) {
                if (bound) {
                    context.unbindService(this)
                    bound = false
                    PositioningService.stopService(this@PositioningLocationManager.context)
                }
                return
            }
            // The service receives the session bridge and both managers before
            // requestLocationUpdates is called on it.
            this@PositioningLocationManager.positioningService!!.locationListener = locationSession
            this@PositioningLocationManager.positioningService!!.indoorLocationManager = indoorLocationManager
            this@PositioningLocationManager.positioningService!!.indoorOutdoorLocationManager = indoorOutdoorLocationManager
            val request = locationSession.locationRequest
            // startTimeMillis is the time applyLocationRequest stored, not the connection time.
            this@PositioningLocationManager.positioningService!!.requestLocationUpdates(request!!, startTimeMillis)

            state = PositioningState.STARTED
        }

        override fun onServiceDisconnected(className: ComponentName) {
            // Only the service reference is dropped; bound stays true, so the next applied request
            // unbinds before the start task rebinds.
            positioningService = null
        }
    }

    /**
     * Receives the outcome of the route updates sent by addParametersUpdate and notifies their
     * listeners.
     */
    private val updateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val isOk = intent.getBooleanExtra("es.zaltaren.sdk.internal.EXTRA_UPDATE_RESULT", false)
            // An identifier of 0, which is also the result when the extra is missing, is ignored.
            val identifier = intent.getIntExtra("es.zaltaren.sdk.internal.EXTRA_UPDATE_IDENTIFIER", 0)
            if (identifier == 0) {
                return
            }
            // Pending entries are matched by route id. For example, identifier 7 with pending
            // route ids 3 and 7 selects the second entry.
            var match = PendingLocationUpdate()
            for (parameterUpdate in pendingUpdates) {
                if (parameterUpdate.update.routeId == identifier) {
                    match = parameterUpdate
                    break
                }
            }
            if (match.update.routeId == 0) {
                return
            }
            // The outcome is posted to the main looper, so listeners run on the main thread:
            // LocationUpdateNotifier on success, or LocationErrorNotifier with the error extra
            // otherwise.
            if (isOk) {
                val runnable = LocationUpdateNotifier(match)
                Handler(Looper.getMainLooper()).post(runnable)
            } else {
                val error = intent.getParcelableExtra<es.zaltaren.sdk.error.Error>("es.zaltaren.sdk.internal.EXTRA_UPDATE_ERROR")
                val runnable = LocationErrorNotifier(match, error)
                Handler(Looper.getMainLooper()).post(runnable)
            }
        }
    }

    /**
     * Reported to listeners as a status only; the session keeps running.
     */
    override fun onTimeSettingsChanged() {
        notifyStatus(LocationStatus.TIME_SETTINGS_MANUAL)
    }

    /**
     * Builds a location-domain error whose code is the enum's number; for example,
     * INVALID_ARGUMENTS gives code 2.
     */
    fun buildError(codeError: LocationErrorCode, message: String): es.zaltaren.sdk.error.Error {
        val builder = ErrorImpl.Builder()
        builder.domain = es.zaltaren.sdk.error.Error.Domain.LOCATION
        builder.code = codeError.code
        builder.message = message
        return ErrorImpl(builder)
    }

    /**
     * Tears the session down first, so listeners receive STOPPED from releaseResources before the
     * error itself.
     */
    fun notifyError(error: es.zaltaren.sdk.error.Error) {
        releaseResources()
        val locationListeners = locationListeners ?: return
        for (locationListener in locationListeners) {
            locationListener.onError(error)
        }
    }

    /**
     * Shared by both removeUpdates variants; pendingState is STOPPED only for the duration of the
     * call.
     */
    @Synchronized
    fun stopInternal(listener: LocationListener?) {
        pendingState = PositioningState.STOPPED
        val pendingTask = pendingStartTask
        if (pendingTask != null) {
            // Cancels a start still waiting out its 500 ms delay or its remote configuration, so a
            // quick stop prevents it from running.
            handler.removeCallbacks(pendingTask)
            pendingStartTask = null
        }
        releaseResources()
        // A given listener is removed only after releaseResources, so it still receives the
        // STOPPED status.
        listener?.let { removeLocationListener(it) }
        pendingState = null
    }

    /**
     * Queues the route update and sends it to whichever engine runs the session. The request built
     * here holds only the building id, route delimitation, route points and route id.
     */
    fun addParametersUpdate(parameters: LocationParametersUpdate, listener: LocationParametersUpdateListener) {
        pendingUpdates.add(PendingLocationUpdate(parameters, listener))
        val newRequest = LocationRequest.Builder().buildingIdentifier(parameters.buildingIdentifier).locationDelimitedByRoute(parameters.isLocationDelimitedByRoute).addRoutePoints(parameters.routePoints).routeId(parameters.routeId).build()
        // If the system is not active, the update is only queued; updateLocationParameters rejects
        // that case before it reaches here.
        if (isLocationSystemActive) {
            // Global sessions receive the request by local broadcast to the location service
            // controller; indoor ones receive it directly through the indoor manager.
            if (locationRequest!!.useGlobalLocation()) {
                val manager = indoorOutdoorLocationManager
                synchronized(manager) {
                    val controller = manager.locationServiceController
                    val intent = Intent("updateLocationRequestIntent")
                    intent.putExtra("es.zaltaren.sdk.EXTRA_LOCATION_REQUEST", newRequest)
                    controller.localBroadcastManager.sendBroadcast(intent)
                }
            } else {
                indoorLocationManager.requestWithRoutePoints(newRequest)
            }
        }
    }

    /**
     * Schedules a start 500 ms ahead. A second call while one is still pending returns without
     * effect, even with a different request or listener. A later call replaces pendingStartTask,
     * and a listener argument replaces all registered listeners.
     */
    @Synchronized
    fun startPositioning(locationRequest: LocationRequest, listener: LocationListener?) {
        val current = pendingState
        if (current != null && current == PositioningState.STARTED) {
            return
        }
        pendingState = PositioningState.STARTED
        val previous = pendingStartTask
        if (previous != null) {
            handler.removeCallbacks(previous)
        }
        val pending = Runnable { startLocationRequest(locationRequest) }
        pendingStartTask = pending
        listener?.let {
            synchronized(this) {
                locationListeners?.clear()
            }
            addLocationListener(it)
        }
        // STARTING is announced only when leaving STOPPED, so restarting a running session sends
        // no second STARTING.
        var isStarting = synchronized(this) {
            state == PositioningState.STARTING || state == PositioningState.STARTED
        }
        if (!isStarting) {
            notifyStatus(LocationStatus.STARTING)
        }
        markStarting()
        handler.postDelayed(pending, 500L)
    }

    /**
     * Each listener receives the status on the calling thread.
     */
    fun notifyStatus(status: LocationStatus) {
        val locationListeners = locationListeners ?: return
        for (locationListener in locationListeners) {
            locationListener.onStatusChanged(status)
        }
    }

    fun notifyLocation(location: Location) {
        val locationListeners = locationListeners ?: return
        for (locationListener in locationListeners) {
            locationListener.onLocationChanged(location)
        }
    }

    /**
     * Parses the JSON of an AR frame and publishes it to LocationSensors listeners. It expects
     * message.position with x, y and z, message.eulerRotation with y, and message.timestamp; for
     * example, a position x of 1.5 becomes sample.x = 1.5f.
     */
    override fun addExternalArData(arData: ExternalArData?) {
        if (arData == null) {
            return
        }
        val sample = ArDataSample()
        val json = arData.rawJsonString
        try {
            val body = JSONObject(json).getJSONObject("message")
            val position = body.getJSONObject("position")
            val rotation = body.getJSONObject("eulerRotation")
            sample.x = position.getDouble("x").toFloat()
            sample.y = position.getDouble("y").toFloat()
            sample.z = position.getDouble("z").toFloat()
            sample.eulerY = rotation.getDouble("y").toFloat()
            sample.timestamp = body.getLong("timestamp")
            sample.valid = true
            val sensors = LocationSensors.getInstance()
            // The environment is replaced and broadcast under the sensors lock, so each listener
            // receives the sample that is now current.
            synchronized(sensors) {
                sensors.environment = sample
                for (glDataListener in sensors.listeners) {
                    glDataListener.onEnvironment(sensors.environment)
                }
            }
        } catch (e: Exception) {
            // Any missing field or malformed JSON lands here: the sample is marked invalid and
            // never published, and no error reaches the caller.
            sample.valid = false
        }
    }

    /**
     * Stores the location as the latest and hands it to the ExternalLocationManager listeners
     * under that manager's lock; null is ignored.
     */
    override fun addExternalLocation(location: ExternalLocation?) {
        if (location == null) {
            return
        }
        val manager = ExternalLocationManager.getInstance()
        synchronized(manager) {
            manager.lastLocation = location
            for (listener in manager.listeners) {
                listener.onExternalLocation(location)
            }
        }
    }

    /**
     * Unlike removeLocationListener, this throws on a null listener.
     */
    @Synchronized
    override fun addLocationListener(locationListener: LocationListener?) {
        if (locationListener == null) {
            throw IllegalArgumentException("locationListener was null")
        }
        locationListeners?.let { it.add(locationListener) }
    }

    /**
     * Validates and applies a resolved request, then restarts the service. Failures before the
     * service starts go to notifyError, while a missing notification channel throws instead.
     */
    fun applyLocationRequest(request: LocationRequest) {
        var target = request
        // Global positioning and external locations exclude each other; the conflict is reported
        // as error 8011.
        if (target.useGlobalLocation() && ZaltarenSdk.configuration().useExternalLocaltions) {
            notifyError(ZaltarenUtils.createError(8011, "Global mode does not work with the external locations enabled"))
            return
        }
        // Validators are skipped when external locations are enabled. The first failing
        // validator's error is reported; if that validator has no error, the request proceeds.
        if (!ZaltarenSdk.configuration().useExternalLocaltions) {
            var current: LocationRequestRequirement? = null
            for (validator in locationValidators.validators) {
                if (!validator.isValid(target)) {
                    current = validator
                    break
                }
            }
            val error = current?.error
            if (error != null) {
                notifyError(error)
                return
            }
        }
        // A request without a notification gets one built from its options; a notification
        // supplied by the caller is checked for a channel id instead.
        if (target.useForegroundService()) {
            var notification = request.foregroundServiceNotification
            if (notification == null) {
                notification = ZaltarenUtils.buildForegroundNotification(context, request.foregroundServiceNotificationOptions)
                target = LocationRequest.Builder(request).foregroundServiceNotification(notification).build()
            } else {
                // targetSdkVersion stays 0 if the package lookup fails, which skips the channel
                // check.
                var targetSdkVersion = 0
                try {
                    val info = context.packageManager.getApplicationInfo(context.packageName, 0)
                    targetSdkVersion = info.targetSdkVersion
                } catch (e: PackageManager.NameNotFoundException) {
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && targetSdkVersion >= Build.VERSION_CODES.O) {
                    val channelId = notification.channelId
                    if (channelId == null || channelId.isEmpty()) {
                        throw NotificationChannelException("Notification does not have a channel id, which is mandatory on Android Oreo and later. Please create one")
                    }
                }
            }
            // The notification lives in ForegroundNotificationHolder rather than in the stored
            // request.
            ForegroundNotificationHolder.notification = notification
        } else {
            ForegroundNotificationHolder.notification = null
        }

        // The stored copy has no notification, and this copy is the one compared below and given
        // to the session.
        locationRequest = LocationRequest.Builder(target).foregroundServiceNotification(null).build()

        val cache = LocationCache()
        cache.enabled = locationRequest!!.useLocationsCache()
        SdkState.positionCache.cache = cache
        // Re-applying the request already in effect changes nothing further. After
        // releaseResources the session's request is null, so re-applying the same request after a
        // stop does restart.
        if (locationRequest == locationSession.locationRequest) {
            return
        }
        startTimeMillis = System.currentTimeMillis()

        // Realtime tracking is scheduled for any interval other than NEVER; releaseResources
        // undoes it under the same condition.
        if (!locationRequest!!.realtimeUpdateInterval.equals(RealtimeUpdateInterval.NEVER)) {
            (locationDataManager as RealtimeLocationCallback).scheduleRealtimeUpdates(
                locationRequest!!.realtimeUpdateInterval,
                startTimeMillis,
                context
            )
        }

        // The session and the global Features flags take their values before the service starts;
        // create() hands Features to the sensor service and the scanner.
        locationSession.locationRequest = locationRequest
        locationSession.minDistance = locationRequest!!.smallestDisplacement
        locationSession.minTime = locationRequest!!.interval
        Features.useWifi = locationRequest!!.useWifi()
        Features.useBle = locationRequest!!.useBle()
        Features.autoEnableBleDuringPositioning = locationRequest!!.autoEnableBleDuringPositioning()
        Features.motionMode = locationRequest!!.motionMode
        Features.useGps = locationRequest!!.useGps()
        Features.useCompassDuringRouteCalculation = locationRequest!!.useCompass()
        Features.useGyro = locationRequest!!.useGyro()
        Features.useBarometer = locationRequest!!.useBarometer()
        Features.ignoreWifiThrottling = locationRequest!!.isIgnoreWifiThrottling

        // Global building detection is on only for global sessions whose building detector uses
        // Wi-Fi or BLE.
        val detectorConfig = locationRequest!!.outdoorLocationOptions.buildingDetector
        Features.globalBuildingDetection =
            locationRequest!!.useGlobalLocation() && (detectorConfig.useWifi() || detectorConfig.useBle())

        // Outstanding route updates belong to the old session. Unregistering first keeps the
        // receiver from being registered twice.
        pendingUpdates.clear()
        broadcastManager.unregisterReceiver(updateReceiver)
        broadcastManager.registerReceiver(updateReceiver, IntentFilter("es.zaltaren.sdk.internal.ACTION_INTERNAL_LOCATION_PARAMETER_UPDATE"))
        // BLE is wanted but off, and either auto-enable was not requested or the device is one
        // where ZaltarenUtils.isSpecialDevice is true.
        if (locationRequest!!.useBle() && !ZaltarenUtils.isBluetoothEnabled() && (!locationRequest!!.autoEnableBleDuringPositioning() || ZaltarenUtils.isSpecialDevice())) {
            notifyStatus(LocationStatus.BLE_SENSOR_DISABLED_BY_USER)
        }
        // Both statuses can be sent for one request. On such a device, with BLE off and
        // auto-enable requested, BLE_SENSOR_DISABLED_BY_USER is sent and then
        // AUTO_ENABLE_BLE_FORBIDDEN.
        if (ZaltarenUtils.isSpecialDevice() && locationRequest!!.autoEnableBleDuringPositioning()) {
            notifyStatus(LocationStatus.AUTO_ENABLE_BLE_FORBIDDEN)
        }
        // A service left from an earlier session is released and stopped, so the start task posted
        // next binds afresh.
        if (bound) {
            positioningService?.releaseLocationUpdates()
            context.unbindService(connection)
            bound = false
            PositioningService.stopService(context)
        }
        handler.post(startServiceTask)

        // The SystemEventReceiver is created on first use, and the observer is added to its
        // listeners only if it is absent, so repeated starts do not duplicate it.
        val observer = timeSettingsObserver
        observer.listener = this
        if (observer.receiver == null) {
            observer.receiver = SystemEventReceiver(observer.context)
        }
        val receiver = observer.receiver!!
        if (receiver.listeners == null) {
            receiver.listeners = ArrayList()
        }
        if (receiver.listeners?.contains(observer) == false) receiver.listeners?.add(observer)
        observer.start()
    }

    /**
     * Active if the indoor manager has a request timestamp above 0. Otherwise the system is active
     * if the global manager has a last update time above 0 or its controller is running. Each
     * manager is read under its own lock.
     */
    val isLocationSystemActive: Boolean
        @Synchronized
        get() {
            var gpsIsActive = false
            var indoorIsActive = synchronized(indoorLocationManager) {
                0L < indoorLocationManager.requestTimestamp
            }
            if (!indoorIsActive) {
                gpsIsActive = synchronized(indoorOutdoorLocationManager) {
                    0L < indoorOutdoorLocationManager.lastUpdateTime || indoorOutdoorLocationManager.locationServiceController.isRunning
                }
            }
            return indoorIsActive || gpsIsActive
        }

    /**
     * Runs on every stop and error, whether or not a session is active, and always ends by
     * notifying STOPPED.
     */
    fun releaseResources() {
        broadcastManager.unregisterReceiver(updateReceiver)
        val request = locationRequest
        if (request != null && !request.realtimeUpdateInterval.equals(RealtimeUpdateInterval.NEVER)) {
            (locationDataManager as RealtimeLocationCallback).onDestroy()
        }
        timeSettingsObserver.listener = null
        val observer = timeSettingsObserver
        // No receiver exists before a first session registered one.
        val targetReceiver = observer.receiver
        if (targetReceiver != null) {
            val receiverListeners = targetReceiver.listeners
            if (receiverListeners != null && receiverListeners.contains(observer)) {
                targetReceiver.listeners?.remove(observer)
            }
            targetReceiver.unregisterSystemReceiverIfNeeded(observer.context)
        }
        // Clearing the session's request makes a pending startServiceTask return and a late
        // onServiceConnected unbind.
        locationSession.locationRequest = null
        state = PositioningState.STOPPED
        positioningService?.releaseLocationUpdates()
        if (bound) {
            context.unbindService(connection)
            bound = false
        }
        handler.removeCallbacks(startServiceTask)
        PositioningService.stopService(SdkState.appContext)
        notifyStatus(LocationStatus.STOPPED)
    }

    /**
     * Moves to STARTING only from STOPPED, so a session that is already starting or started keeps
     * its state.
     */
    fun markStarting() {
        val target = PositioningState.STARTING
        var alreadyStarting = synchronized(this) {
            state == target || state == PositioningState.STARTED
        }
        if (!alreadyStarting) {
            state = target
        }
    }

    /**
     * Returns the request in effect, which is null once stopped, rather than the last applied
     * request.
     */
    override fun getLocationRequest(): LocationRequest? {
        return locationSession.locationRequest
    }

    @Synchronized
    override fun isRunning(): Boolean = state == PositioningState.STARTING || state == PositioningState.STARTED

    override fun onError(error: es.zaltaren.sdk.error.Error) {
        notifyError(error)
    }

    /**
     * Any delivered location marks the session STARTED, even before the service connection reports
     * it.
     */
    override fun onLocationChanged(location: Location) {
        state = PositioningState.STARTED
        // Indoor sessions hand their locations to realtime tracking; global ones do it in the
        // positioner.
        val request = locationRequest
        if (request != null && request.realtimeUpdateInterval != RealtimeUpdateInterval.NEVER && !request.useGlobalLocation()) {
            locationDataManager.onLocation(location)
        }
        notifyLocation(location)
    }

    /**
     * Statuses from the service update state and are passed on unchanged; any other status leaves
     * state as it is.
     */
    override fun onStatusChanged(status: LocationStatus) {
        when (status) {
            LocationStatus.STARTING -> markStarting()
            LocationStatus.STARTED -> state = PositioningState.STARTED
            LocationStatus.STOPPED -> state = PositioningState.STOPPED
            else -> {
            }
        }
        notifyStatus(status)
    }

    @Synchronized
    override fun removeAllLocationListeners() {
        locationListeners?.let { it.clear() }
    }

    @Synchronized
    override fun removeLocationListener(locationListener: LocationListener?) {
        locationListeners?.let { it.remove(locationListener) }
    }

    /**
     * Stops the session but keeps all listeners.
     */
    @Synchronized
    override fun removeUpdates() {
        stopInternal(null)
    }

    /**
     * Stops the session, then unregisters only this listener.
     */
    @Synchronized
    override fun removeUpdates(locationListener: LocationListener?) {
        if (locationListener == null) {
            throw IllegalArgumentException("locationListener was null")
        }
        stopInternal(locationListener)
    }

    @Synchronized
    override fun requestLocationUpdates(locationRequest: LocationRequest?) {
        if (locationRequest == null) {
            throw IllegalArgumentException("locationRequest was null")
        }
        startPositioning(locationRequest, null)
    }

    @Synchronized
    override fun requestLocationUpdates(locationRequest: LocationRequest?, locationListener: LocationListener?) {
        // The timing event is logged before validation, so it is recorded even for calls that
        // throw.
        EventTracker.logEvent("Start positioning", "time_measurement")
        if (locationRequest == null) {
            throw IllegalArgumentException("locationRequest was null")
        }
        if (locationListener == null) {
            throw IllegalArgumentException("locationListener was null")
        }
        startPositioning(locationRequest, locationListener)
    }

    /**
     * Ground truth is sent through the indoor manager's session only while a service reference is
     * held; otherwise this returns false.
     */
    override fun sendGroundTruth(latitude: Float, longitude: Float, floorId: Int): Boolean {
        return if (positioningService != null) {
            val event = GroundTruthEvent(latitude, longitude, floorId)
            indoorLocationManager.session.sendGroundTruth(event)
        } else {
            false
        }
    }

    /**
     * Three kinds of update are handled in order. An inactive system rejects the update, a
     * device-follow update is applied at once, and a route update needs a non-zero route id plus,
     * when delimited by route, a building check.
     */
    override fun updateLocationParameters(parameters: LocationParametersUpdate, listener: LocationParametersUpdateListener) {
        if (!isLocationSystemActive) {
            listener.onError(this.buildError(LocationErrorCode.LOCATION_SYSTEM_STOPPED, "Trying to update location system when it is stopped. Use requestLocationUpdates instead to start it."))
            return
        }

        // Each device id must consist of digits only, matched against the whole string. For
        // example, "12" passes and "a3" fails, and the first failing id aborts with no device
        // followed.
        if (parameters.updateDevicesToFollow) {
            val devices = parameters.devicesToFollow
            for (device in devices) {
                if (!device.isEmpty() && device.matches("\\d+".toRegex())) continue
                val builder = ErrorImpl.Builder()
                builder.code = LocationErrorCode.INVALID_ARGUMENTS.code
                builder.domain = es.zaltaren.sdk.error.Error.Domain.LOCATION
                builder.message = "Device identifier must be a string that contains digits and must not be empty. "
                listener.onError(ErrorImpl(builder))
                return
            }

            val realtimeCallback = SdkState.realtimeCallback
            realtimeCallback.followDevices(parameters.devicesToFollow)

            // Device-follow updates end here; route fields in the same update are not applied.
            listener.onApplied(parameters)
            return
        }

        if (parameters.routeId == 0) {
            listener.onError(this.buildError(LocationErrorCode.INVALID_ARGUMENTS, "Invalid route identifier. Must be greated than 0"))
            return
        }
        // Routes not delimited by the route skip the building check.
        if (!parameters.isLocationDelimitedByRoute) {
            addParametersUpdate(parameters, listener)
            return
        }
        if (parameters.buildingIdentifier.isEmpty()) {
            listener.onError(this.buildError(LocationErrorCode.INVALID_ARGUMENTS, "Building identifier property is empty"))
            return
        }
        // Building info is loaded cache first and without images.
        val networkOptions = NetworkOptionsImpl.Builder().setPreloadImages(false).setCacheStrategy(NetworkOptions.CacheStrategy.CACHE_FIRST).build()
        SdkState.buildingLoader.fetchBuildingInfoCopy(parameters.buildingIdentifier, NetworkOptionsHolder(NetworkOptionsHolder.Builder()).applyOptions(networkOptions), object : es.zaltaren.sdk.utils.Handler<BuildingInfo?> {
            override fun onSuccess(buildingInfo: BuildingInfo?) {
                buildingInfo!!
                var updateToApply = parameters
                // With no points given, the building's route points for this device are used.
                if (parameters.routePoints.size == 0) {
                    val points = buildingInfo.building.routePointsForDevice(ZaltarenSdk.getDeviceID())
                    if (points.size <= 0) {
                        listener.onError(this@PositioningLocationManager.buildError(LocationErrorCode.INVALID_ARGUMENTS, "Unable to find a route to follow. Add poins to the update of configure them on dashboard."))
                        return
                    }

                    updateToApply = LocationParametersUpdate.Builder(parameters).addRoutePoints(points).build()
                }
                // Every point must lie inside the building; the first point outside rejects the
                // whole update.
                var correctLocation = true
                val iterator = updateToApply.routePoints.iterator()
                while (iterator.hasNext()) {
                    val checkPoint = iterator.next()
                    if (!buildingInfo.containsPoint(checkPoint)) {
                        correctLocation = false
                        break
                    }
                }
                if (correctLocation) {
                    addParametersUpdate(updateToApply, listener)
                    return
                }
                listener.onError(this@PositioningLocationManager.buildError(LocationErrorCode.INVALID_ARGUMENTS, "Invalid points included. Points must be indoors, they have to include a valid floor and the need to be inside the building dimensions."))
            }

            // Any failure to load, network failures included, is reported as INVALID_ARGUMENTS.
            override fun onFailure(error: es.zaltaren.sdk.error.Error) {
                listener.onError(this@PositioningLocationManager.buildError(LocationErrorCode.INVALID_ARGUMENTS, "Unable to find building with this identifier. A network error is also possible; in that case try it later"))
            }
        })
    }
}
