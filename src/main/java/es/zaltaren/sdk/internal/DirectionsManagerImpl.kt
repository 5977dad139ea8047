/*
 * Calculates indoor routes between two positions of the same building and delivers results through
 * SdkState.mainHandler. requestDirections validates the request and turns any
 * IllegalArgumentException from validate into error 3031. When the request starts in the cached
 * building, it resolves the destination POI if one is named, then runs calculateRoute with the
 * cached building and model. It then fetches the buildings through a BuildingFetchCallback in
 * every valid case. calculateRoute builds a Route from RouteCalculator's output and the
 * indications, and every result or error goes through postSuccess or postFailure.
 */
package es.zaltaren.sdk.internal

import androidx.collection.ArrayMap
import es.zaltaren.sdk.configuration.network.NetworkOptionsImpl
import es.zaltaren.sdk.directions.DirectionsManager
import es.zaltaren.sdk.directions.DirectionsRequest
import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.model.cartography.Building
import es.zaltaren.sdk.model.cartography.Poi
import es.zaltaren.sdk.model.directions.Indication
import es.zaltaren.sdk.model.directions.Route
import es.zaltaren.sdk.utils.Handler
import java.util.Collections

internal  class DirectionsManagerImpl(@JvmField val repository: BuildingRepository) :
    DirectionsManager {

    /**
     * Cached building; requestDirections routes locally only when request.from lies in it, and
     * then buildingModel must also be set or the !! throws.
     */
    var building: Building? = null

    var buildingModel: BuildingModel? = null

    /**
     * Checks that the request is valid.
     */
    fun validate(request: DirectionsRequest?) {
        // A null request passes without error; requestDirections rejects null before calling this.
        if (request != null) {
            val from = request.from
            val to = request.to
            val poiTo = request.poiToIdentifier
            if (from == null) {
                // Checks run in order and the first failing one throws, so a null from is reported
                // even when the destination is also missing.
                throw IllegalArgumentException("request.getFrom() was null")
            } else if (to == null && poiTo == null) {
                // A destination needs either a position or a POI identifier; with only a POI
                // identifier the position checks below are skipped.
                throw IllegalArgumentException("request.getTo() was null")
            } else if (poiTo != null && poiTo == "") {
                throw IllegalArgumentException("request.getPoiTo() was empty")
            } else if (from.isOutdoor) {
                throw IllegalArgumentException("request.getFrom() was not indoor")
            } else if (to != null) {
                // Only a given destination position is checked for being indoor and in the
                // origin's building, so routes across buildings are refused.
                if (to.isOutdoor) {
                    throw IllegalArgumentException("request.getTo() was not indoor")
                } else if (from.buildingIdentifier != to.buildingIdentifier) {
                    throw IllegalArgumentException("request.getFrom() and request.getTo() are in different buildings. Routing between different buildings is not supported yet")
                }
            }
        }
    }

    fun resolvePoi(
        request: DirectionsRequest,
        handler: Handler<Route?>?,
        building: Building,
        buildingModel: BuildingModel
    ) {
        // Image preloading is turned off for this POI fetch; the cache strategy keeps
        // NetworkOptionsHolder's default.
        val networkOptions = NetworkOptionsImpl.Builder()
            .setPreloadImages(false)
            .build()
        val fetchOptions: FetchOptions =
            NetworkOptionsHolder(NetworkOptionsHolder.Builder())
                .applyOptions(networkOptions)
        repository.fetchBuildingIndoorPois(
            building.identifier,
            request.poiToIdentifier,
            fetchOptions,
            object : Handler<Any?> {
                override fun onSuccess(result: Any?) {
                    // The first POI whose identifier equals poiToIdentifier becomes the
                    // destination: the request is rebuilt with that POI's position and routed with
                    // the POI attached; with no match the route fails with noRouteError.
                    for (p in result as Collection<Poi>) {
                        if (p.identifier == request.poiToIdentifier) {
                            val newReq = DirectionsRequest.Builder(request)
                                .to(p.position)
                                .build()
                            calculateRoute(newReq, handler, building, buildingModel, p)
                            return
                        }
                    }
                    postFailure(handler, RouteErrors.noRouteError())
                }

                override fun onFailure(error: Error) {
                    // A failed POI fetch is reported as a building info error.
                    postFailure(handler, RouteErrors.buildingInfoError(error))
                }
            })
    }

    fun calculateRoute(
        request: DirectionsRequest,
        handler: Handler<Route?>?,
        building: Building,
        buildingModel: BuildingModel,
        poi: Poi?
    ) {
        val params: HashMap<String, Any>
        try {
            // Any RouteException becomes error 3041 in the ROUTE domain, and no route is posted.
            params = RouteCalculator(building).calculateRoute(buildingModel.graph, request)
        } catch (e: RouteCalculator.RouteException) {
            val error: Error = ZaltarenError(
                ZaltarenError.Builder().apply {
                    code = 3041
                    message = "There is no graph created in Dashboard"
                    domain = Error.Domain.ROUTE
                }
            )
            postFailure(handler, error)
            return
        }
        // RouteCalculator returns an untyped map; restrictions and steps are read from its
        // "restrictions" and "oldSteps" keys and may be null.
        val restrictions = params["restrictions"] as List<HashMap<String, Any>>?
        val steps = params["oldSteps"] as List<es.zaltaren.sdk.model.directions.RouteStep>?
        //Indications
        val indicationBuilder = IndicationBuilder()
        val indications: List<Indication>
        // A building without floors yields no indications; otherwise each floor identifier maps to
        // its level, e.g. floors f1 at level 0 and f2 at level 1 give {f1=0, f2=1}, which
        // IndicationBuilder uses with the steps and the starting bearing.
        indications = if (building.floors == null) {
            Collections.emptyList()
        } else {
            val floorIdToLevel: MutableMap<String?, Int?> = ArrayMap(building.floors!!.size)
            for (floor in building.floors!!) {
                floorIdToLevel[floor.identifier] = floor.level
            }
            indicationBuilder.buildIndications(steps, floorIdToLevel, request.bearingFrom)
        }
        //Indications end
        val route: Route = Route.Builder()
            .request(request)
            .steps(steps)
            .indications(indications)
            .building(building)
            .buildingFloors(building.floors)
            .restrictions(restrictions)
            .poiTo(poi)
            .build()
        postSuccess(handler, route)
    }

    fun postFailure(handler: Handler<Route?>?, error: Error?) {
        // Results are posted through SdkState.mainHandler rather than called inline; a null
        // handler or error throws inside the posted block.
        SdkState.mainHandler.post { handler!!.onFailure(error!!) }
    }

    fun postSuccess(handler: Handler<Route?>?, route: Route?) {
        SdkState.mainHandler.post { handler!!.onSuccess(route) }
    }

    override fun requestDirections(request: DirectionsRequest?, handler: Handler<Route?>?): Boolean {
        // A null request throws to the caller instead of reaching the handler.
        if (request == null) {
            throw IllegalArgumentException("request was null")
        }
        try {
            validate(request)
        } catch (e: IllegalArgumentException) {
            val message = e.message
            val error: Error =
                ZaltarenError(
                    ZaltarenError.Builder().apply {
                        code = 3031
                        this.message = message
                        domain = Error.Domain.ROUTE
                    }
                )
            postFailure(handler, error)
            // An invalid request posts error 3031 with the validation message and returns false;
            // every other path returns true.
            return false
        }
        // locationBuilding is passed on as false when a route was already started from the cached
        // building, and the buildings are fetched in both cases.
        var locationBuilding = true
        if (building != null && request.from.buildingIdentifier ==
            building!!.identifier
        ) {
            locationBuilding = false
            if (request.poiToIdentifier != null) {
                resolvePoi(request, handler, building!!, buildingModel!!)
            } else {
                calculateRoute(request, handler, building!!, buildingModel!!, null)
            }
        }
        val buildingIdentifier = request.from.buildingIdentifier
        val networkOptions = NetworkOptionsImpl.Builder()
            .setPreloadImages(false)
            .build()
        val fetchOptions: FetchOptions =
            NetworkOptionsHolder(NetworkOptionsHolder.Builder())
                .applyOptions(networkOptions)
        val buildingsCallback: Handler<Any> = BuildingFetchCallback(
            this,
            buildingIdentifier,
            fetchOptions,
            locationBuilding,
            request,
            handler
        )
        repository.fetchBuildings(
            fetchOptions,
            ForwardingHandler(
                repository,
                buildingsCallback
            )
        )
        return true
    }
}
