/*
 * Turns remote name/value pairs into builders for the location request, outdoor options and route
 * adjustment, then lets a locally supplied LocationRequest override them. Each of the three build
 * methods copies one default map, lays the remote values over it by name, and parses every entry
 * from its string form into a typed builder call. mergeLocalConfig takes those three builders plus
 * the caller's LocationRequest and copies each non-null local setting onto them. It then builds
 * the final request, so precedence runs local over remote over default. Remote values and most
 * local overrides are logged through EventTracker under the "remote_config" category.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.location.LocationRequest
import es.zaltaren.sdk.location.OutdoorLocationOptions
import es.zaltaren.sdk.location.RouteAdjustment
import es.zaltaren.sdk.model.location.BeaconFilter

internal object RemoteConfigDefaults {
    @JvmField
    val mapper = RemoteConfigMapper

    /**
     * Baseline for buildLocationRequest: every key parsed there except filter_beacon_uuids has an
     * entry here. A missing key would read as null, whose toString() is "null", so a flag would
     * turn false and toInt would throw. Values are read back through toString(), so each must
     * print in the form its parser expects: booleans as true/false, position_interval as a whole
     * number, and motion_mode and realtime_update_interval as the exact name of an enum constant.
     */
    val defaultLocationConfig: HashMap<String, Any> = hashMapOf(
        "use_wifi" to true,
        "use_ble" to true,
        "use_gps" to false,
        "use_barometer" to false,
        "building_id" to "-1",
        "use_gyro" to true,
        "use_compass" to true,
        "ignore_wifi_throttling" to false,
        "auto_enable_ble_during_positioning" to true,
        "use_dead_reckoning" to false,
        "motion_mode" to LocationRequest.DEFAULT_MOTION_MODE,
        "use_foreground_service" to true,
        "use_locations_cache" to false,
        "use_battery_saver" to false,
        "realtime_update_interval" to LocationRequest.DEFAULT_REALTIME_UPDATE_INTERVAL,
        "smallest_displacement" to 0.0f,
        "position_interval" to 1000,
        "preload_info" to false,
        "avoid_doze" to false
    )

    /**
     * Defaults for buildRouteAdjustment. The thresholds are stored as Int 0 but parsed with
     * toFloat, so "0" becomes 0.0f, and a remote value with a fraction such as "2.5" is accepted
     * as well.
     */
    val defaultRouteConfig: HashMap<String, Any> = hashMapOf(
        "use_route_adjustment" to false,
        "route_adjustment_distance_threshold" to 0,
        "route_adjustment_angle_difference_threshold" to 0
    )

    /**
     * Defaults for buildOutdoorLocationOptions. average_snr_threshold 28f prints as "28.0" and
     * parses back to 28.0f. The interval and accuracy entries go through toInt, so a remote value
     * written as "5.0" throws NumberFormatException.
     */
    val defaultOutdoorConfig: HashMap<String, Any> = hashMapOf(
        "building_detector_android" to OutdoorLocationOptions.BuildingDetector.GPS_PROXIMITY,
        "scan_based_detector_always_on" to false,
        "use_geofences_in_building_selector" to false,
        "compute_interval" to 0,
        "update_interval" to 0,
        "minimum_outdoor_location_accuracy" to 0,
        "enable_outdoor_positions" to true,
        "average_snr_threshold" to 28f,
        "center_position_in_building_during_transition" to false,
        "enable_open_sky_detector" to false,
    )

    /**
     * Holds no state of its own: each method works only on its arguments and on copies of the
     * default maps. mergeLocalConfig accepts builders of the types the other three methods return
     * and changes them in place.
     */
    object RemoteConfigMapper {
        // Returns a Builder rather than a built request, so mergeLocalConfig can still change it.
        // Each key takes the remote value when present, else the default. Example: remote
        // [use_gps=true, position_interval=500] gives useGps(true) and interval(500), and defaults
        // such as useWifi(true) for the rest.
        fun buildLocationRequest(remoteConfigurationWithValues: List<RemoteConfigurationValue>): LocationRequest.Builder {
            // Start marker of the remote phase; the matching "Remote config - End" is logged by
            // buildOutdoorLocationOptions and by buildRouteAdjustment.
            EventTracker.logEvent("Remote config - Start", "remote_config")

            // Copy, so the overlay below never writes into the shared defaultLocationConfig and
            // remote values from one call cannot carry into the next.
            val map = HashMap(defaultLocationConfig)
            for (remoteConfig in remoteConfigurationWithValues) {
                // A later entry with the same name replaces an earlier one. Names without a parser
                // below stay in the map but have no effect, except filter_beacon_uuids, which has
                // no default.
                map[remoteConfig.name] = remoteConfig.value
                // Each pair is logged before any parsing, so a value that later fails to parse
                // still shows up in the log.
                EventTracker.logEvent(
                    "Remote config - ${remoteConfig.name}: ${remoteConfig.value}",
                    "remote_config"
                )
            }

            // Every value is turned into a string before parsing, so a remote value may arrive as
            // text or as a typed value. String.toBoolean is true only for "true" in any letter
            // case, so "1" or "yes" turn a flag off. toInt, toFloat and the enum valueOf calls
            // throw on text they cannot parse, which aborts the whole build.
            return LocationRequest.Builder()
                .useWifi(map["use_wifi"].toString().toBoolean())
                .useBle(map["use_ble"].toString().toBoolean())
                .useGps(map["use_gps"].toString().toBoolean())
                .useBarometer(map["use_barometer"].toString().toBoolean())
                .buildingIdentifier(map["building_id"].toString())
                .useGyro(map["use_gyro"].toString().toBoolean())
                .useCompass(map["use_compass"].toString().toBoolean())
                .ignoreWifiThrottling(map["ignore_wifi_throttling"].toString().toBoolean())
                .autoEnableBleDuringPositioning(map["auto_enable_ble_during_positioning"].toString().toBoolean())
                .useDeadReckoning(map["use_dead_reckoning"].toString().toBoolean())
                .motionMode(LocationRequest.MotionMode.valueOf(map["motion_mode"].toString()))
                .useForegroundService(map["use_foreground_service"].toString().toBoolean())
                .useLocationsCache(map["use_locations_cache"].toString().toBoolean())
                .useBatterySaver(map["use_battery_saver"].toString().toBoolean())
                .realtimeUpdateInterval(LocationRequest.RealtimeUpdateInterval.valueOf(map["realtime_update_interval"].toString()))
                .smallestDisplacement(map["smallest_displacement"].toString().toFloat())
                .interval(map["position_interval"].toString().toInt())
                .preloadInfo(map["preload_info"].toString().toBoolean())
                .avoidDoze(map["avoid_doze"].toString().toBoolean())
                .addBeaconFilters(
                    // Optional comma-separated list of beacon UUIDs
                    map["filter_beacon_uuids"]?.toString()?.split(",")?.map {
                        // Each comma-separated piece becomes one filter exactly as written, with
                        // no trimming, so "A, B" yields UUIDs "A" and " B". When the key is
                        // absent, the safe calls stop at null and an empty list is added.
                        BeaconFilter.Builder().uuid(it).build()
                    } ?: ArrayList()
                )
        }

        // Lays the caller's local LocationRequest over the remote builders and returns the built
        // request. A null from a local getter means "not set locally" and keeps the remote or
        // default value; a non-null value overwrites it. The three builder arguments are changed
        // in place, so a caller reusing them afterwards sees the local overrides.
        fun mergeLocalConfig(
            remoteLocationRequest: LocationRequest.Builder,
            outdoorLocationOptions: OutdoorLocationOptions.Builder,
            routeAdjustment: RouteAdjustment.Builder,
            localLocationRequest: LocationRequest
        ): LocationRequest = run {
            // The local outdoor options and route adjustment are passed through their Builders and
            // built, and the null checks below read fields from these built objects.
            val localOutdoorLocationOptions =
                OutdoorLocationOptions.Builder(localLocationRequest.outdoorLocationOptions).build()
            val localRouteAdjustment = RouteAdjustment.Builder(localLocationRequest.routeAdjustment).build()
            // Opens the local override section of the log; "Local config changes end" closes it
            // just before the final build.
            EventTracker.logEvent("Local config changes", "remote_config")

            // This block shape repeats for each field. Example: remote use_wifi=false with local
            // useWifi() returning true gives useWifi(true), while a local null leaves false in
            // place.
            localLocationRequest
                .useWifi()
                ?.let {
                    remoteLocationRequest.useWifi(it)
                    EventTracker.logEvent(
                        "Local config - useWifi: ${localLocationRequest.useWifi()}",
                        "remote_config"
                    )
                }

            localLocationRequest
                .useBle()
                ?.let {
                    remoteLocationRequest.useBle(it)
                    EventTracker.logEvent(
                        "Local config - useBle: ${localLocationRequest.useBle()}",
                        "remote_config"
                    )
                }

            localLocationRequest
                .useGps()
                ?.let {
                    remoteLocationRequest.useGps(it)
                    EventTracker.logEvent(
                        "Local config - useGps: ${localLocationRequest.useGps()}",
                        "remote_config"
                    )
                }

            localLocationRequest
                .useBarometer()
                ?.let {
                    remoteLocationRequest.useBarometer(it)
                    EventTracker.logEvent(
                        "Local config - useBarometer: ${localLocationRequest.useBarometer()}",
                        "remote_config"
                    )
                }

            // buildingIdentifier is read as a property. When it is set locally it replaces the
            // remote building_id, whose default is "-1".
            localLocationRequest
                .buildingIdentifier
                ?.let {
                    remoteLocationRequest.buildingIdentifier(it)
                    EventTracker.logEvent(
                        "Local config - buildingId: ${localLocationRequest.buildingIdentifier}",
                        "remote_config"
                    )
                }

            localLocationRequest
                .useGyro()
                ?.let {
                    remoteLocationRequest.useGyro(it)
                    EventTracker.logEvent(
                        "Local config - useGyro: ${localLocationRequest.useGyro()}",
                        "remote_config"
                    )
                }

            localLocationRequest
                .useCompass()
                ?.let {
                    remoteLocationRequest.useCompass(it)
                    EventTracker.logEvent(
                        "Local config - useCompass: ${localLocationRequest.useCompass()}",
                        "remote_config"
                    )
                }

            localLocationRequest
                .isIgnoreWifiThrottling
                ?.let {
                    remoteLocationRequest.ignoreWifiThrottling(it)
                    EventTracker.logEvent(
                        "Local config - ignoreWifiThrottling: ${localLocationRequest.isIgnoreWifiThrottling}",
                        "remote_config"
                    )
                }

            localLocationRequest
                .autoEnableBleDuringPositioning()
                ?.let {
                    remoteLocationRequest.autoEnableBleDuringPositioning(it)
                    EventTracker.logEvent(
                        "Local config - autoEnableBleDuringPositioning: ${localLocationRequest.autoEnableBleDuringPositioning()}",
                        "remote_config"
                    )
                }

            localLocationRequest
                .useDeadReckoning()
                ?.let {
                    remoteLocationRequest.useDeadReckoning(it)
                    EventTracker.logEvent(
                        "Local config - useDeadReckoning: ${localLocationRequest.useDeadReckoning()}",
                        "remote_config"
                    )
                }

            // The local motion mode is handed over as the value itself, without the string and
            // valueOf round trip that buildLocationRequest uses.
            localLocationRequest
                .motionMode
                ?.let {
                    remoteLocationRequest.motionMode(it)
                    EventTracker.logEvent(
                        "Local config - motionMode: ${localLocationRequest.motionMode}",
                        "remote_config"
                    )
                }

            localLocationRequest
                .useForegroundService()
                ?.let {
                    remoteLocationRequest.useForegroundService(it)
                    EventTracker.logEvent(
                        "Local config - useForegroundService: ${localLocationRequest.useForegroundService()}",
                        "remote_config"
                    )
                }

            localLocationRequest
                .useLocationsCache()
                ?.let {
                    remoteLocationRequest.useLocationsCache(it)
                    EventTracker.logEvent(
                        "Local config - useLocationsCache: ${localLocationRequest.useLocationsCache()}",
                        "remote_config"
                    )
                }

            localLocationRequest
                .useBatterySaver()
                ?.let {
                    remoteLocationRequest.useBatterySaver(it)
                    EventTracker.logEvent(
                        "Local config - useBatterySaver: ${localLocationRequest.useBatterySaver()}",
                        "remote_config"
                    )
                }

            // As with motion mode, the local realtime update interval is passed directly, so it is
            // not limited to names valueOf can parse.
            localLocationRequest
                .realtimeUpdateInterval
                ?.let {
                    remoteLocationRequest.realtimeUpdateInterval(it)
                    EventTracker.logEvent(
                        "Local config - realtimeUpdateInterval: ${localLocationRequest.realtimeUpdateInterval}",
                        "remote_config"
                    )
                }

            localLocationRequest
                .smallestDisplacement
                ?.let {
                    remoteLocationRequest.smallestDisplacement(it)
                    EventTracker.logEvent(
                        "Local config - smallestDisplacement: ${localLocationRequest.smallestDisplacement}",
                        "remote_config"
                    )
                }

            // Route fields go to the separate routeAdjustment builder, which is attached to the
            // request only in the final build step.
            localRouteAdjustment
                .useRouteAdjustment()
                ?.let {
                    routeAdjustment.useRouteAdjustment(it)
                    EventTracker.logEvent(
                        "Local config - useRouteAdjustment: ${localRouteAdjustment.useRouteAdjustment()}",
                        "remote_config"
                    )
                }

            localRouteAdjustment
                .distanceThreshold
                ?.let {
                    routeAdjustment.distanceThreshold(it)
                    EventTracker.logEvent(
                        "Local config - distanceThreshold: ${localRouteAdjustment.distanceThreshold}",
                        "remote_config"
                    )
                }

            localRouteAdjustment
                .angleDifferenceThreshold
                ?.let {
                    routeAdjustment.angleDifferenceThreshold(it)
                    EventTracker.logEvent(
                        "Local config - angleDifferenceThreshold: ${localRouteAdjustment.angleDifferenceThreshold}",
                        "remote_config"
                    )
                }

            // interval corresponds to the remote key position_interval; for example, a local 2000
            // replaces the default 1000.
            localLocationRequest
                .interval
                ?.let {
                    remoteLocationRequest.interval(it)
                    EventTracker.logEvent(
                        "Local config - interval: ${localLocationRequest.interval}",
                        "remote_config"
                    )
                }

            localLocationRequest
                .isPreloadInfo
                ?.let {
                    remoteLocationRequest.preloadInfo(it)
                    EventTracker.logEvent(
                        "Local config - preloadInfo: ${localLocationRequest.isPreloadInfo}",
                        "remote_config"
                    )
                }

            localLocationRequest
                .avoidDoze()
                ?.let {
                    remoteLocationRequest.avoidDoze(it)
                    EventTracker.logEvent(
                        "Local config - avoidDoze: ${localLocationRequest.avoidDoze()}",
                        "remote_config"
                    )
                }

            // Applied only for a non-empty local list; a null or empty list leaves whatever
            // filters buildLocationRequest added from filter_beacon_uuids. A non-empty list is
            // passed to the same builder that already received those remote filters.
            localLocationRequest
                .beaconFilters
                ?.takeIf { it.isNotEmpty() }
                ?.let {
                    remoteLocationRequest.addBeaconFilters(localLocationRequest.beaconFilters)

                    EventTracker.logEvent(
                        "Local config - beaconUuids: ${localLocationRequest.beaconFilters}",
                        "remote_config"
                    )
                }

            // The notification settings have no remote key, so only a local value can set them,
            // and they are applied without a log line.
            localLocationRequest
                .foregroundServiceNotification
                ?.let {
                    remoteLocationRequest.foregroundServiceNotification(it)
                }

            localLocationRequest
                .foregroundServiceNotificationOptions
                ?.let {
                    remoteLocationRequest.foregroundServiceNotificationOptions(it)
                }

            // Global mode and the route delimiting have no remote key either.
            remoteLocationRequest
                .useGlobalLocation(localLocationRequest.useGlobalLocation())
                .locationDelimitedByRoute(localLocationRequest.isLocationDelimitedByRoute)
                .addRoutePoints(localLocationRequest.routePoints)
                .routeId(localLocationRequest.routeId)

            // Outdoor overrides go into the outdoorLocationOptions builder. The log text reads
            // localLocationRequest.outdoorLocationOptions rather than the built copy whose getter
            // is being checked.
            localOutdoorLocationOptions
            .buildingDetector
            ?.let {
                outdoorLocationOptions.buildingDetector(it)

                EventTracker.logEvent(
                    "Local config - buildingDetector: ${localLocationRequest.outdoorLocationOptions.buildingDetector}",
                    "remote_config"
                )
            }

            localOutdoorLocationOptions
            .isScansBasedDetectorAlwaysOn
            ?.let {
                outdoorLocationOptions.scansBasedDetectorAlwaysOn(it)

                EventTracker.logEvent(
                    "Local config - scansBasedDetectorAlwaysOn: ${localLocationRequest.outdoorLocationOptions.isScansBasedDetectorAlwaysOn}",
                    "remote_config"
                )
            }

            localOutdoorLocationOptions
            .useGeofencesInBuildingSelector()
            ?.let {
                outdoorLocationOptions.useGeofencesInBuildingSelector(it)

                EventTracker.logEvent(
                    "Local config - useGeofencesInBuildingSelector: ${localLocationRequest.outdoorLocationOptions.useGeofencesInBuildingSelector()}",
                    "remote_config"
                )
            }

            localOutdoorLocationOptions
            .computeInterval
            ?.let {
                outdoorLocationOptions.computeInterval(it)

                EventTracker.logEvent(
                    "Local config - computeInterval: ${localLocationRequest.outdoorLocationOptions.computeInterval}",
                    "remote_config"
                )
            }

            localOutdoorLocationOptions
            .updateInterval
            ?.let {
                outdoorLocationOptions.updateInterval(it)

                EventTracker.logEvent(
                    "Local config - updateInterval: ${localLocationRequest.outdoorLocationOptions.updateInterval}",
                    "remote_config"
                )
            }

            localOutdoorLocationOptions
            .minimumOutdoorLocationAccuracy
            ?.let {
                outdoorLocationOptions.minimumOutdoorLocationAccuracy(it)

                EventTracker.logEvent(
                    "Local config - minimumOutdoorLocationAccuracy: ${localLocationRequest.outdoorLocationOptions.minimumOutdoorLocationAccuracy}",
                    "remote_config"
                )
            }

            localOutdoorLocationOptions
            .isOutdoorPositionsEnabled
            ?.let {
                outdoorLocationOptions.enableOutdoorPositions(it)

                EventTracker.logEvent(
                    "Local config - outdoorPositionsEnables: ${localLocationRequest.outdoorLocationOptions.isOutdoorPositionsEnabled}",
                    "remote_config"
                )
            }

            // The remote or default threshold (28.0f unless overridden) stays whenever the local
            // threshold is null.
            localOutdoorLocationOptions
            .averageSnrThreshold
            ?.let {
                outdoorLocationOptions.averageSnrThreshold(it)
                // The override flag is set only here, together with a local threshold; when no
                // local threshold is given, the flag stays at whatever the outdoorLocationOptions
                // builder already holds.
                outdoorLocationOptions.overrideSnrServervalue(true)

                EventTracker.logEvent(
                    "Local config - averageSnrThreshold: ${localLocationRequest.outdoorLocationOptions.averageSnrThreshold}",
                    "remote_config"
                )
            }

            localOutdoorLocationOptions
            .centerPositionInBuildingDuringTransition()
            ?.let {
                outdoorLocationOptions.centerPositionInBuildingDuringTransition(it)

                EventTracker.logEvent(
                    "Local config - centerPositionInBuildingDuringTransitioning: ${localLocationRequest.outdoorLocationOptions.centerPositionInBuildingDuringTransition()}",
                    "remote_config"
                )

            }

            localOutdoorLocationOptions
            .enableOpenSkyDetector()
            ?.let {
                outdoorLocationOptions.enableOpenSkyDetector(it)

                EventTracker.logEvent(
                    "Local config - enableOpenSkyDetector: ${localLocationRequest.outdoorLocationOptions.enableOpenSkyDetector()}",
                    "remote_config"
                )
            }

            // Logged after all outdoor overrides, before anything is built.
            EventTracker.logEvent("Local config changes end", "remote_config")

            // Outdoor options and route adjustment are built only here, after every override has
            // been applied, then attached to the remote request. Building the final
            // LocationRequest is the value of the run block.
            remoteLocationRequest
                .outdoorLocationOptions(outdoorLocationOptions.build())
                .routeAdjustment(routeAdjustment.build())
                .build()
        }

        // Uses the same copy-and-overlay step as buildLocationRequest, but over
        // defaultOutdoorConfig and without logging each value. A remote building_detector_android
        // must be the exact name of a BuildingDetector constant, or valueOf throws
        // IllegalArgumentException.
        fun buildOutdoorLocationOptions(remoteConfigurationWithValues: List<RemoteConfigurationValue>): OutdoorLocationOptions.Builder {
            val map = HashMap(defaultOutdoorConfig)
            for (remoteConfig in remoteConfigurationWithValues) {
                // Duplicate names resolve to the last entry in the list, as in
                // buildLocationRequest.
                map[remoteConfig.name] = remoteConfig.value
            }

            // The same end text is logged by buildRouteAdjustment, so the marker appears once for
            // each call of either method.
            EventTracker.logEvent("Remote config - End", "remote_config")

            return OutdoorLocationOptions.Builder()
                .buildingDetector(OutdoorLocationOptions.BuildingDetector.valueOf(map["building_detector_android"].toString()))
                .scansBasedDetectorAlwaysOn(map["scan_based_detector_always_on"].toString().toBoolean())
                .useGeofencesInBuildingSelector(map["use_geofences_in_building_selector"].toString().toBoolean())
                .computeInterval(map["compute_interval"].toString().toInt())
                .updateInterval(map["update_interval"].toString().toInt())
                .minimumOutdoorLocationAccuracy(map["minimum_outdoor_location_accuracy"].toString().toInt())
                .enableOutdoorPositions(map["enable_outdoor_positions"].toString().toBoolean())
                .averageSnrThreshold(map["average_snr_threshold"].toString().toFloat())
                .centerPositionInBuildingDuringTransition(map["center_position_in_building_during_transition"].toString().toBoolean())
                .enableOpenSkyDetector(map["enable_open_sky_detector"].toString().toBoolean())
        }

        // Overlays remote pairs on defaultRouteConfig. With no remote entries the result is
        // useRouteAdjustment(false) and both thresholds at 0.0f.
        fun buildRouteAdjustment(remoteConfigurationWithValues: List<RemoteConfigurationValue>): RouteAdjustment.Builder {
            val map = HashMap(defaultRouteConfig)
            for (remoteConfig in remoteConfigurationWithValues) {
                map[remoteConfig.name] = remoteConfig.value
            }

            EventTracker.logEvent("Remote config - End", "remote_config")

            return RouteAdjustment.Builder()
                .useRouteAdjustment(map["use_route_adjustment"].toString().toBoolean())
                .distanceThreshold(map["route_adjustment_distance_threshold"].toString().toFloat())
                .angleDifferenceThreshold(map["route_adjustment_angle_difference_threshold"].toString().toFloat())
        }

    }

    /**
     * A functional interface, so Kotlin callers can pass a lambda that receives the finished
     * LocationRequest.
     */
    fun interface LocationRequestCallback {
        fun onLocationRequestReady(locationRequest: LocationRequest)
    }
}
