/*
 * Hands location fixes to SdkState.realtimeCallback on the main thread, wrapping each fix in
 * RealtimeData and pairing it with a PositionContext. Outdoor fixes carry the closest building and
 * the simulation progress, and they are forwarded only when they are newer than the last outdoor
 * fix. Indoor fixes go through every time, with the caller's position context.
 */
package es.zaltaren.sdk.internal

import android.os.Handler
import android.os.Looper
import es.zaltaren.sdk.model.location.Location

class LocationDispatcher {
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Time of the newest outdoor fix posted so far. It starts at 0, so the first outdoor fix with
     * a positive time passes. Indoor fixes never change it.
     */
    private var lastLocationTime: Long = 0

    fun postLocation(
        location: Location,
        closestBuildingId: String,
        simulationProgress: Float,
        positionContext: PositionContext
    ) {
        if (location.isOutdoor()) {
            // Equal or older times are dropped. For example, with lastLocationTime 1000, fixes at
            // 900 or 1000 are skipped and a fix at 1001 is posted.
            if (location.getTime() > lastLocationTime) {
                lastLocationTime = location.getTime()
                mainHandler.post {
                    notifyBuildingLocation(
                        location,
                        closestBuildingId,
                        simulationProgress
                    )
                }
            }
        } else {
            mainHandler.post { notifyIndoorLocation(location, positionContext) }
        }
    }

    companion object {
        /**
         * Builds RealtimeData with the fix's own building identifier and null progress, holding
         * the callback's monitor while dispatching.
         */
        private fun notifyIndoorLocation(location: Location, positionContext: PositionContext) {
            val callback = SdkState.realtimeCallback
            synchronized(callback) {
                callback.dispatch(
                    RealtimeData(
                        location,
                        location.getBuildingIdentifier(), null
                    ), positionContext
                )
            }
        }

        /**
         * Uses the closest building instead of the fix's building, and a PositionContext built
         * from the location rather than one passed in.
         */
        private fun notifyBuildingLocation(
            location: Location,
            closestBuildingId: String,
            simulationProgress: Float
        ) {
            val callback = SdkState.realtimeCallback
            synchronized(callback) {
                callback.dispatch(
                    RealtimeData(
                        location, closestBuildingId,
                        simulationProgress
                    ), PositionContext(location)
                )
            }
        }
    }
}
