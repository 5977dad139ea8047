/*
 * Serves building, POI, category, geofence, model and configuration data by building a fetch
 * description for each request and handing it to one of two fetchers: dataFetcher for JSON and
 * bytes, imageFetcher for icons and images. Most cached reads cast cache to CacheManager, call
 * checkInitialized(), then pass a cache folder, a resource path, a parser and a tag string. Write
 * calls (rail width, marked list, sim files) and logout go straight through client with a request
 * object and a callback instead of a fetcher. Results reach callers only through the Handler
 * passed in, sometimes wrapped in ForwardingHandler first.
 */
package es.zaltaren.sdk.internal

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import es.zaltaren.sdk.communication.CommunicationManager
import es.zaltaren.sdk.communication.HttpRequestExecutor
import es.zaltaren.sdk.configuration.network.NetworkOptions
import es.zaltaren.sdk.configuration.network.NetworkOptionsImpl
import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.model.URL
import es.zaltaren.sdk.model.calibration.CalibrationScans
import es.zaltaren.sdk.model.calibration.ScansType
import es.zaltaren.sdk.internal.BuildingParsers.BuildingJsonParser
import es.zaltaren.sdk.model.cartography.Building
import es.zaltaren.sdk.model.cartography.BuildingInfo
import es.zaltaren.sdk.model.cartography.Floor
import es.zaltaren.sdk.model.cartography.Poi
import es.zaltaren.sdk.model.cartography.PoiCategory
import es.zaltaren.sdk.model.geofencing.EventAction
import es.zaltaren.sdk.model.geofencing.EventOccurrence
import es.zaltaren.sdk.model.organization.OrganizationTheme
import es.zaltaren.sdk.utils.Handler
import java.io.File
import java.util.Collections
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers

/**
 * Many methods cast cache to CacheManager, so it must be a CacheManager at runtime or those calls
 * throw ClassCastException; the other constructor arguments are used as given.
 */
internal class BuildingRepository(
    context: Context,
    var client: HttpClientWrapper,
    val executor : HttpRequestExecutor,
    var cache: CacheContext,
    var dataFetcher: DataFetcher,
    var imageFetcher: DataFetcher
) : CommunicationManager {
    companion object {
        const val NAME = "BuildingRepository"
    }

    /**
     * Only the application context is kept, so the repository does not hold on to an Activity or
     * other short-lived context that was passed in.
     */
    var context: Context = context.applicationContext

    /**
     * Clears through the CacheManager view of cache; the cast fails if cache is some other
     * CacheContext.
     */
    override fun invalidateCache() = (cache as CacheManager).clear()

    override fun fetchBuildings(fetchOptions: FetchOptions, handler: Handler<in List<Building>>) {
        EventTracker.logEvent("Thread fetchBuildings: ${Thread.currentThread().name}", "thread_info")
        // checkInitialized() runs before buildingsCache is read, and the same order is repeated in every
        // cached fetch below.
        val cacheManager = cache as CacheManager
        cacheManager.checkInitialized()
        // No argument array is passed, unlike the per-building fetches that pass
        // arrayOf(buildingId); the array response is parsed element by element with
        // BuildingJsonParser into the list handed to handler.
        dataFetcher.fetch(
            fetchOptions, handler,
            CachedDataFetch(
                client, PoiCacheConfig.BUILDINGS,
                "buildings.json",
                cacheManager.buildingsCache,
                null, ResultConverter(),
                ListParser(BuildingJsonParser()),
                "fetchBuildings"
            ), null, context
        )
    }

    /**
     * Loads calibration scans for one floor and scan type with the SERVER_FIRST cache strategy,
     * whatever options a caller might prefer, and caches them under the floor's resource path in
     * buildingsCache.
     */
    fun fetchScans(
        endpoint: PoiCacheConfig.Endpoint,
        floor: Floor, type: ScansType,
        handler: Handler<List<CalibrationScans>>
    ) {
        // Types with ordinal 0, 1 and 2 each read their own gt_scans_<type>.json. Any other type
        // returns without calling the handler at all.
        val resourceName: String? = when (type.ordinal) {
            // For a type named X with ordinal 1 the resource name becomes gt_scans_X.json, so each
            // of the three types has its own cache file per floor.
            0, 1, 2 -> "gt_scans_${type.name}.json"
            else -> null
        }
        if (resourceName == null) {
            return
        }
        val cacheManager = cache as CacheManager
        cacheManager.checkInitialized()
        // The floor identifier and the type name go in the argument array next to the resource
        // path, and the handler is wrapped in ForwardingHandler.
        dataFetcher.fetch(
            NetworkOptionsHolder(NetworkOptionsHolder.Builder())
                .applyOptions(
                    NetworkOptionsImpl.Builder()
                        .setCacheStrategy(NetworkOptions.CacheStrategy.SERVER_FIRST).build()
                ),
            ForwardingHandler(this, handler),
            CachedDataFetch(
                client, endpoint,
                ZaltarenUtils.floorResourcePath(
                    floor.buildingIdentifier,
                    floor.identifier, resourceName
                ),
                cacheManager.buildingsCache,
                null,
                ResultConverter(),
                CalibrationParser(),
                "fetchScans"
            ),
            arrayOf<String>(
                floor.identifier,
                type.name
            ), context
        )
    }

    /**
     * Gives a category icon to the handler either decoded from the category's base64 fields or
     * fetched from its URL through imageFetcher and cached in imagesCache.
     */
    override fun <T> loadPoiCategoryIcon(
        poiCategory: PoiCategory, isSelected: Boolean,
        fetchOptions: FetchOptions, handler: Handler<in T>?,
        parser: StreamParser<T>
    ) {
        // Inline data is used only when both base64 fields are non-null and the requested one is
        // not empty.
        if (poiCategory.selectedIconBase64 != null && poiCategory.unselectedIconBase64 != null &&
            (if (isSelected) poiCategory.selectedIconBase64 else poiCategory.unselectedIconBase64).isNotEmpty()) {
            val bytes = Base64.decode(
                if (isSelected) poiCategory.selectedIconBase64 else poiCategory.unselectedIconBase64,
                Base64.DEFAULT
            )
            // The decoded Bitmap is cast unchecked to T and the parser is not used on this path;
            // handler must be non-null here or the !! throws.
            handler!!.onSuccess(
                BitmapFactory.decodeByteArray(
                    bytes,
                    0,
                    bytes.size
                ) as T
            )
            return
        }
        val url: URL
        val stateResource: String
        val tag: String
        // Selected and unselected icons differ in URL, cache sub-folder and tag string.
        if (isSelected) {
            url = poiCategory.selectedIconUrl
            stateResource = "state-selected"
            tag = "fetchPoiCategorySelectedIcon"
        } else {
            url = poiCategory.unselectedIconUrl
            stateResource = "state-normal"
            tag = "fetchPoiCategoryUnselectedIcon"
        }
        // For a selected category with identifier 12 and a URL whose lastTerm is icon.png, the key
        // is poi_category/state-selected/12_icon.png, so each category and state gets its own
        // cache file.
        val identifierResource: String = String.format(
            "%s/%s/%s_%s", "poi_category", stateResource,
            poiCategory.identifier, url.lastTerm
        )
        val cacheManager = cache as CacheManager
        cacheManager.checkInitialized()
        // The images cache folder may have been removed, so it is created again before fetching
        if (!cacheManager.imagesCache.cacheDir.exists()) {
            FileUtils.ensureDirectory(cacheManager.imagesCache.cacheDir)
        }
        imageFetcher.fetch(
            fetchOptions,
            handler,
            CachedFetch(
                client, url.asStringURL(),
                identifierResource, cacheManager.imagesCache, parser, tag
            ),
            null,
            context
        )
    }

    /**
     * Runs the fetch on Dispatchers.IO and uses default network options.
     * The buildings cache is not initialized here.
     */
    fun fetchConfigurations(handler: Handler<in List<RemoteConfigurationValue>>) {
        // applyOptions(null) is given, and ConfigurationFetcher is used instead of
        // CachedDataFetch, so no cache folder or resource path is involved.
        dataFetcher.fetch(
            NetworkOptionsHolder(NetworkOptionsHolder.Builder())
                .applyOptions(null),
            ForwardingHandler(this, handler),
            ConfigurationFetcher(
                client, PoiCacheConfig.CONFIGURATIONS,
                ResultConverter(), "fetchConfigurations", Dispatchers.IO
            ), null, context
        )
    }

    /**
     * Caches the theme as organization_theme/<organizationId>.json in buildingsCache, while the
     * themeId goes in the argument array; organization 7 gives organization_theme/7.json.
     */
    override fun fetchOrganizationTheme(
        handler: Handler<OrganizationTheme>,
        request: OrganizationThemeRequest
    ) {
        val organizationId = request.organizationId
        val cacheManager = cache as CacheManager
        cacheManager.checkInitialized()
        dataFetcher.fetch(
            NetworkOptionsHolder(NetworkOptionsHolder.Builder())
                .applyOptions(null),
            ForwardingHandler(this, handler),
            CachedDataFetch(
                client, PoiCacheConfig.ORGANIZATION_THEME,
                String.format("%s/%s.json", "organization_theme", organizationId),
                cacheManager.buildingsCache,
                null, ResultConverter(),
                OrganizationThemeParser(), "fetchOrganizationTheme"
            ),
            arrayOf(request.themeId),  context
        )
    }


    /**
     * Sends a PUT with a body such as {"rail_width":1.5} to the URL built for buildingId;
     * RailWidthCallback also receives that body.
     */
    fun updateRailWidth(
        buildingId: String, railWidth: Float,
        handler: Handler<Any>
    ) {
        try {
            // railWidth is boxed to Any so put(String, Object) is chosen; JSONObject rejects NaN
            // and infinite numbers with JSONException, which the catch below reports to handler
            // without sending anything.
            val body = JSONObject().put("rail_width", railWidth as Any).toString()
            val request = RailWidthRequest(client, PoiCacheConfig.RAIL_WIDTH, null)
            client.sendJsonRequest(
                "PUT",
                request.urlBuilder.buildUrl(buildingId),
                body,
                RailWidthCallback(
                    request,
                    ForwardingHandler(this, handler),
                    body
                )
            )
        } catch (e: JSONException) {
            handler.onFailure(ErrorFactory.fromException(e))
        }
    }

    /**
     * Sends a PATCH whose body repeats the building id, for example
     * {"building_id":"b1","version":3,"marked":["a","b"]}; version is passed through from the
     * caller unchanged.
     */
    fun patchMarked(
        buildingId: String, version: Long,
        marked: List<String>, handler: Handler<Any>
    ) {
        try {
            val request = MarkedPatchRequest(client, PoiCacheConfig.MARKED, null)
            request.client.sendJsonRequest(
                "PATCH",
                request.urlBuilder.buildUrl(buildingId),
                JSONObject()
                    .put("building_id", buildingId)
                    .put("version", version)
                    .put("marked", JSONArray(marked))
                    .toString(),
                PatchCallback(
                    request,
                    ForwardingHandler(this, handler)
                )
            )
        } catch (e: JSONException) {
            handler.onFailure(ErrorFactory.fromException(e))
        }
    }

    /**
     * Fetches the model bytes with null resource name and null cache folder, using the caller's
     * options; the URL comes from PoiCacheConfig.MODEL built for buildingId with no extra terms.
     */
    override fun downloadModel(
        buildingId: String, fetchOptions: FetchOptions,
        handler: Handler<in ByteArray>
    ) {
        dataFetcher.fetch(
            fetchOptions, handler,
            CachedFetch(
                client, PoiCacheConfig.MODEL.buildForId(
                    buildingId, *emptyArray<String>()
                ), null, null, BytesParser(), "downloadModel"
            ), null, context
        )
    }

    /**
     * The cache entry is keyed by the URL's lastTerm inside that building's own images cache.
     */
    override fun fetchBuildingImage(
        buildingId: String, url: URL, fetchOptions: FetchOptions,
        handler: Handler<in Bitmap>?
    ) {
        imageFetcher.fetch(
            fetchOptions, handler,
            CachedFetch(
                client, url.asStringURL(),
                url.lastTerm, (cache as CacheManager).getBuildingImages(buildingId),
                ImageBitmapParser(), "fetchBuildingImage"
            ), null, context
        )
    }

    /**
     * Reads the rail width with SERVER_FIRST regardless of caller options and caches it as
     * rail_width.json under the building's resource path.
     */
    fun fetchRailWidth(buildingId: String, handler: Handler<in Float>) {
        val cacheManager = cache as CacheManager
        cacheManager.checkInitialized()
        dataFetcher.fetch(
            NetworkOptionsHolder(NetworkOptionsHolder.Builder())
                .applyOptions(
                    NetworkOptionsImpl.Builder()
                        .setCacheStrategy(NetworkOptions.CacheStrategy.SERVER_FIRST).build()
                ),
            ForwardingHandler(this, handler),
            CachedDataFetch(
                client, PoiCacheConfig.RAIL_WIDTH,
                ZaltarenUtils.buildingResourcePath(buildingId, "rail_width.json"),
                cacheManager.buildingsCache, null,
                ResultConverter(), RailWidthParser(), "fetchRailWidth"
            ),
            arrayOf(buildingId),  context
        )
    }

    fun uploadSimFile(
        buildingId: String?, simFiles: List<File?>,
        uploadHandler: Handler<in ByteArray?>?
    ) {
        // buildingId may be null and is passed to buildUrl as is.
        val request = UploadRequest(client, PoiCacheConfig.SIM_FILE, null)
        // Sends the files in one request under the form field "sim_file[attachment]" with no
        // extra form fields.
        client.uploadFiles(
            request.urlBuilder.buildUrl(buildingId),
            Collections.emptyMap<String, String>(),
            "sim_file[attachment]",
            simFiles,
            UploadCallback(request, ForwardingHandler(this, uploadHandler))
        )
    }

    /**
     * The response is cached as data/points_of_interest.json under the building path and parsed by
     * ListParser(PoiJsonParser()) into the collection given to handler.
     */
    override fun fetchBuildingIndoorPois(
        buildingId: String,
        poiIdentifier: String?,
        fetchOptions: FetchOptions,
        handler: Handler<in Collection<Poi>>
    ) {
        val cacheManager = cache as CacheManager
        cacheManager.checkInitialized()
        // A null POI identifier loads the building's POIs from the local loader, otherwise only
        // that POI. Both ask the server for the "compact" view.
        dataFetcher.fetch(
            fetchOptions, ForwardingHandler(this, handler),
            CachedDataFetch(
                client, PoiCacheConfig.BUILDING_POIS,
                ZaltarenUtils.buildingResourcePath(
                    buildingId,
                    "data/points_of_interest.json"
                ),
                cacheManager.buildingsCache,
                if (poiIdentifier == null) PoiListLoader(
                    RoomConstants.accountIdentifier,
                    buildingId
                )
                else PoiFetchRequest(RoomConstants.accountIdentifier, poiIdentifier),
                ResultConverter(), ListParser(PoiJsonParser()),
                "fetchBuildingIndoorPois"
            ),
            arrayOf(buildingId),
            QueryParams().apply { put("view", "compact") },  context
        )
    }

    /**
     * A null identifiers collection requests every category of the account, otherwise only those
     * ids; both kinds share the single poi_categories.json cache file, and the query always
     * carries base64_enabled=true.
     */
    override fun fetchPoiCategories(
        identifiers: Collection<String?>?,
        fetchOptions: FetchOptions,
        handler: Handler<in Collection<PoiCategory>>
    ) {
        val cacheManager = cache as CacheManager
        cacheManager.checkInitialized()
        dataFetcher.fetch(
            fetchOptions, handler,
            CachedDataFetch(
                client, PoiCacheConfig.POI_CATEGORIES,
                "poi_categories.json",
                cacheManager.buildingsCache,
                if (identifiers == null) PoiCategoriesByAccountRequest(RoomConstants.accountIdentifier)
                else PoiCategoriesByIdsRequest(RoomConstants.accountIdentifier, identifiers),
                ResultConverter(), PoiCategoryParser(),
                "fetchPoiCategories"
            ),
            null,
            QueryParams().apply { put("base64_enabled", "true") },
            context
        )
    }

    /**
     * Fills the image cache for a list of floors; results go to EMPTY_HANDLER and are discarded,
     * and an empty list returns before the cache is touched.
     */
    fun downloadFloorImagesToCache(floors: List<Floor>, fetchOptions: FetchOptions) {
        if (floors.isEmpty()) {
            return
        }
        // The building id is taken from the first floor only, so every floor's map is stored in
        // that building's images folder.
        val buildingId = floors[0].buildingIdentifier
        val buildingImages = (cache as CacheManager).getBuildingImages(buildingId)
        for (floor in floors) {
            // One fetch is started per floor in list order, and nothing here waits for any of them
            // to finish.
            imageFetcher.fetch(
                fetchOptions,
                Handler.EMPTY_HANDLER,
                CachedFetch(
                    client, floor.mapUrl.asStringURL(),
                    floor.mapUrl.lastTerm,
                    buildingImages,
                    BytesParser(), "downloadFloorImagesToCache"
                ), null, context
            )
        }
    }

    /**
     * The cache path does not depend on the buildings array, which goes only into the argument
     * slot of the fetch.
     */
    override fun fetchBuildingSelectorGeofences(
        buildings: Array<String>,
        fetchOptions: FetchOptions,
        handler: Handler<in List<BuildingGeofence>>?
    ) {
        val cacheManager = cache as CacheManager
        cacheManager.checkInitialized()
        dataFetcher.fetch(
            fetchOptions, handler,
            CachedDataFetch(
                client, PoiCacheConfig.GEOFENCES,
                String.format(
                    "%s/%s", "building_selector_geofences",
                    "building_selector_geofences.json"
                ),
                cacheManager.buildingsCache,
                null, ResultConverter(),
                DataListParser(), "fetchBuildingSelectorGeofences"
            ),
            buildings,  context
        )
    }

    /**
     * Fetches the building-to-access-point mapping, cached as scan_map/scans_mapping.json, and
     * parses it with ModelApParser into flat ModelKey entries.
     */
    fun fetchModelAps(fetchOptions: FetchOptions, handler: Handler<in List<ModelKey>>?) {
        EventTracker.logEvent("Thread fetchModelAps: ${Thread.currentThread().name}", "thread_info")
        val cacheManager = cache as CacheManager
        cacheManager.checkInitialized()
        dataFetcher.fetch(
            fetchOptions, handler,
            CachedDataFetch(
                client, PoiCacheConfig.MODEL_APS,
                String.format(
                    "%s/%s", "scan_map",
                    "scans_mapping.json"
                ),
                cacheManager.buildingsCache,
                null, ResultConverter(), ModelApParser(), "fetchModelAps"
            ), null, context
        )
    }

    /**
     * Asks for the compact view and caches building_info.json under the building's resource path.
     */
    override fun fetchBuildingInfo(buildingId: String, fetchOptions: FetchOptions, handler: Handler<in BuildingInfo>?) {
        EventTracker.logEvent("Thread fetchBuildingInfo: ${Thread.currentThread().name}", "thread_info")
        val cacheManager = cache as CacheManager
        cacheManager.checkInitialized()
        dataFetcher.fetch(
            fetchOptions, handler,
            CachedDataFetch(
                client, PoiCacheConfig.BUILDING_INFO,
                ZaltarenUtils.buildingResourcePath(buildingId, "building_info.json"),
                cacheManager.buildingsCache,
                null, ResultConverter(), BuildingInfoJsonParser(), "fetchBuildingInfo"
            ),
            arrayOf(buildingId),
            QueryParams().apply { put("view", "compact") },  context
        )
    }

    /**
     * Runs the logout request through CachedDataFetch.execute with no resource path, cache or
     * parser, and returns true once the request is handed off; the outcome reaches handler only
     * through LogoutCallback.
     */
    fun logout(handler: Handler<Any>): Boolean {
        synchronized(this) {
            val forwardingHandler = ForwardingHandler(this, handler)
            // The inner block locks the same monitor already held by the outer one, which JVM
            // monitors allow because they are reentrant.
            synchronized(this) {
                val request = CachedDataFetch(
                    client, PoiCacheConfig.LOGOUT, null,
                    null, null, ResultConverter(), null, "logout"
                )
                request.execute(
                    context, null, QueryParams(),
                    NetworkOptionsHolder(NetworkOptionsHolder.Builder())
                        .applyOptions(null),
                    LogoutCallback(
                        this,
                        forwardingHandler
                    )
                )
            }
        }
        return true
    }

    /**
     * Hands an EventActionUploader to executor instead of a fetcher, giving it a ZaltarenClient
     * built around this repository.
     */
    override fun uploadEventAction(occurrence: EventOccurrence, action: EventAction, handler: Handler<in EventOccurrence>) =
        executor.execute(EventActionUploader(ZaltarenClient(this), occurrence, action, handler))

    override fun fetchBuildingModelInfo(buildingId: String, fetchOptions: FetchOptions, handler: Handler<in BuildingConfig>?) {
        EventTracker.logEvent("Thread fetchBuildingModelInfo: ${Thread.currentThread().name}", "thread_info")
        val cacheManager = cache as CacheManager
        cacheManager.checkInitialized()
        dataFetcher.fetch(
            fetchOptions, object : Handler<Any?> {
                override fun onSuccess(data: Any?) {
                    // A null result counts as failure: the building is cleared from
                    // SdkState.cache, a timing event is logged and buildingModelError is reported;
                    // handler must be non-null in every branch or the !! throws.
                    if (data != null) {
                        handler!!.onSuccess(data as BuildingConfig)
                    } else {
                        SdkState.cache.clearBuilding(buildingId)
                        EventTracker.logEvent("8005 - Failed to download modelInfo", "time_measurement")
                        handler!!.onFailure(ZaltarenUtils.buildingModelError())
                    }
                }

                override fun onFailure(error: Error?) {
                    handler!!.onFailure(error)

                }
            },
            CachedDataFetch(
                client, PoiCacheConfig.BUILDING_INFO,
                ZaltarenUtils.buildingResourcePath(buildingId, "model_info.json"),
                cacheManager.buildingsCache,
                null, ResultConverter(), BuildingConfigParser,
                "fetchBuildingModelInfo"
            ),
            arrayOf(buildingId),  context
        )
    }

    /**
     * Caches paths.json under the building path and parses it with PathGraphParser into a
     * BuildingModel.
     */
    override fun fetchPathGraph(buildingId: String, fetchOptions: FetchOptions, handler: Handler<in BuildingModel>?) {
        EventTracker.logEvent("Thread fetchPathGraph: ${Thread.currentThread().name}", "thread_info")
        val cacheManager = cache as CacheManager
        cacheManager.checkInitialized()
        dataFetcher.fetch(
            fetchOptions, handler,
            CachedDataFetch(
                client, PoiCacheConfig.PATH_GRAPH,
                ZaltarenUtils.buildingResourcePath(buildingId, "paths.json"),
                cacheManager.buildingsCache,
                null, ResultConverter(), PathGraphParser(), "fetchPathGraph"
            ),
            arrayOf(buildingId),  context
        )
    }

    /**
     * Same request as fetchBuildingInfo, with the handler wrapped in ForwardingHandler first.
     */
    fun fetchBuildingInfoCopy(
        buildingId: String,
        fetchOptions: FetchOptions,
        handler: Handler<in BuildingInfo>
    ) {
        fetchBuildingInfo(buildingId, fetchOptions, ForwardingHandler(this, handler))
    }


    /**
     * Unlike the selector geofences, this caches geofences.json per building and wraps the
     * handler.
     */
    override fun fetchInternalGeofences(
        buildingId: String,
        fetchOptions: FetchOptions, handler: Handler<in List<BuildingGeofence>>?
    ) {
        val cacheManager = cache as CacheManager
        cacheManager.checkInitialized()
        dataFetcher.fetch(
            fetchOptions, ForwardingHandler(this, handler),
            CachedDataFetch(
                client, PoiCacheConfig.GEOFENCES,
                ZaltarenUtils.buildingResourcePath(buildingId, "geofences.json"),
                cacheManager.buildingsCache,
                null, ResultConverter(),
                DataListParser(), "fetchInternalGeofences"
            ),
            arrayOf(buildingId),  context
        )
    }

    /**
     * The results go to EMPTY_HANDLER, so this call only has the effects of the fetch itself, such
     * as writing the cache.
     */
    fun fetchPoiCategories(identifiers: Collection<String?>?, fetchOptions: FetchOptions) =
        fetchPoiCategories(identifiers, fetchOptions, Handler.EMPTY_HANDLER)

    /**
     * Argument order differs from the override; the POI identifier is always null, so the list is
     * loaded by PoiListLoader.
     */
    fun fetchBuildingIndoorPois(fetchOptions: FetchOptions, buildingId: String, handler: Handler<in Collection<Poi>>) =
        fetchBuildingIndoorPois(buildingId, null, fetchOptions, handler)

    /**
     * Fetches the buildings list first; UserBuildingsPrefetchHandler receives it together with a
     * BuildingPrefetcher built from the given ids and options.
     */
    override fun prefetchBuildings(buildingIds: List<String>, fetchOptions: FetchOptions, handler: Handler<String>) =
        fetchBuildings(fetchOptions, UserBuildingsPrefetchHandler(handler, BuildingPrefetcher(buildingIds, fetchOptions)))
}
