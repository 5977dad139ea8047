/*
 * Continues a building prefetch once the user's building list arrives. It chooses which building
 * identifiers to prefetch and passes them, with the full list and the caller's handler, to a
 * BuildingsResultHandler through fetchModelAps. A null or empty list, or a failed listing, ends in
 * handler.onFailure.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.model.cartography.Building
import es.zaltaren.sdk.utils.Handler

/**
 * Receives the user's buildings and starts fetching the info of the buildings to prefetch.
 */
internal class UserBuildingsPrefetchHandler(
        val handler: Handler<String>,
        val prefetcher: BuildingPrefetcher
) : Handler<@JvmSuppressWildcards List<Building>> {
    override fun onSuccess(buildings: List<Building>?) {
        if (buildings.isNullOrEmpty()) {
            handler.onFailure(ZaltarenUtils.createError(8007, "The user doesn't have buildings"))
        } else {
            // The prefetcher's own buildingIds take priority, and only when it has none are all of
            // the user's buildings targeted. For example, empty ids with buildings A and B give
            // targets [A, B].
            val targets =
                if (prefetcher.buildingIds.isEmpty()) {
                    buildings.map { it.getIdentifier() }.toMutableList().also {
                        EventTracker.logEvent("Buildings to prefetch: $it", "fetch_info")
                    }
                } else {
                    prefetcher.buildingIds.toMutableList()
                }
            SdkState.buildingLoader.fetchModelAps(
                    prefetcher.options,
                    BuildingsResultHandler(prefetcher, buildings, targets, prefetcher.options, handler)
            )
        }
    }

    override fun onFailure(error: Error) {
        EventTracker.logEvent("Buildings info prefetch failed. Error: $error", "fetch_info")
        // Must run before the next line, which passes prefetcher.lastError on.
        BuildingPrefetcher.recordError(prefetcher, error)
        handler.onFailure(prefetcher.lastError!!)
    }
}
