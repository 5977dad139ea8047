/*
 * Handles the list of buildings fetched for a location request. It picks the requested building
 * and extends the request with that building's beacon filters, plus route points when the request
 * is delimited by a route. It then continues setup either by fetching indoor POIs with a
 * PoiFetchCallback or by passing the building's config straight to a BuildingConfigCallback. Any
 * failure, including the requested building being absent from the list, goes to
 * locationManager.reportError with the same listener. Along the way it updates shared state: the
 * location state's beacon filters and the wifi virtual MAC feature flag.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.ZaltarenSdk
import es.zaltaren.sdk.configuration.network.NetworkOptions
import es.zaltaren.sdk.configuration.network.NetworkOptionsImpl
import es.zaltaren.sdk.internal.util.BuildingCustomFieldsUtils
import es.zaltaren.sdk.location.LocationListener
import es.zaltaren.sdk.location.LocationRequest
import es.zaltaren.sdk.location.LocationStatus
import es.zaltaren.sdk.model.cartography.Building
import es.zaltaren.sdk.utils.Handler
import es.zaltaren.sdk.error.Error

internal class BuildingLocationCallback(
    private val locationManager: LocationUpdatesManager,
    private val request: LocationRequest,
    private val listener: LocationListener,
    private val requestTimestamp: Long,
    private val useCache: Boolean,
    private val startTimeMs: Long
) : Handler<List<Building>> {
    override fun onFailure(error: Error) {
        locationManager.reportError(error, listener)
    }

    override fun onSuccess(result: List<Building>) {
        // Matches on identifier against request.buildingIdentifier; if several buildings match,
        // the first in the list wins.
        val buildingSelected = result.firstOrNull { it.identifier == request.buildingIdentifier }
        if (buildingSelected == null) {
            // An empty result also ends here, with error code 8006.
            locationManager.reportError(ZaltarenUtils.createError(8006, "The building is not found"), listener)
            return
        }
        val updatedBeacon = LocationRequest.Builder(request)
            .addBeaconFilters(BuildingCustomFieldsUtils.getBeaconFiltersFromCustomFields(buildingSelected))
            .build()
        // Stores the combined filters, the request's own plus those from the building's custom
        // fields, as beacon ids on the shared location state.
        locationManager.locationState.beaconFilters = ZaltarenUtils.toBeaconIds(updatedBeacon.beaconFilters)
        Features.wifiVirtualMacSupportEnabled = BuildingCustomFieldsUtils.isWifiVirtualMacSupportEnabled(buildingSelected)
        listener.onStatusChanged(LocationStatus.PREPARING_POSITIONING_MODEL)
        // An empty route in the request is filled from the building's route points for this
        // device's ID.
        val updatedRouteRequest = if (request.isLocationDelimitedByRoute) {
            if (request.routePoints.size == 0) {
                val routePoints = buildingSelected.routePointsForDevice(ZaltarenSdk.getDeviceID())
                LocationRequest.Builder(updatedBeacon)
                    .addRoutePoints(routePoints)
                    .build()
            } else {
                LocationRequest.Builder(updatedBeacon)
                    .addRoutePoints(request.routePoints)
                    .build()
            }
        } else {
            updatedBeacon
        }
        if (request.isPreloadInfo) {
            // Preload the building's POI categories
            val categories = ArrayList(buildingSelected.poiCategories)
            locationManager.networkClient.fetchPoiCategories(
                categories,
                NetworkOptionsHolder(NetworkOptionsHolder.Builder()).applyOptions(null)
            )
        }
        // For power-proximity buildings the indoor POIs are fetched with a timed cache strategy,
        // and setup resumes in PoiFetchCallback rather than continuing here.
        if (BuildingCustomFieldsUtils.isPowerProximity(buildingSelected)) {
            locationManager.networkClient.fetchBuildingIndoorPois(
                NetworkOptionsHolder(NetworkOptionsHolder.Builder()).applyOptions(
                    NetworkOptionsImpl
                        .Builder()
                        .setCacheStrategy(NetworkOptions.CacheStrategy.TIMED_CACHE)
                        .build()
                ),
                updatedRouteRequest.buildingIdentifier,
                PoiFetchCallback(
                    locationManager, listener, updatedRouteRequest, startTimeMs, requestTimestamp, useCache
                )
            )
        } else {
            // The building's model info (its config) gives the session's cartography.
            BuildingConfigCallback(locationManager, listener, updatedRouteRequest, startTimeMs, requestTimestamp, useCache)
                .onSuccess(buildingSelected.config)
        }
    }
}
