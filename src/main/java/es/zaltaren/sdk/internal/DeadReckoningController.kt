/*
 * Starting posts a tick on the dispatcher's handler. Each tick reads the pose under the
 * controller's lock, broadcasts outside it, and posts itself again after the dispatcher's update
 * interval. Stopping clears the flag and removes any pending tick.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.model.cartography.Point
import es.zaltaren.sdk.model.location.CartesianCoordinate
import es.zaltaren.sdk.model.location.Location
import es.zaltaren.sdk.v1.nat.NativePedometer

/**
 * Dead reckoning between the engine's answers: the pedometer takes the pose of each server
 * location, and while running the reckoned pose is broadcast as a location every update interval.
 */
internal class DeadReckoningController(private val dispatcher: ServerDispatcher) {
    var running = false
    var serverLocation: Location? = null
    var pedometer: NativePedometer? = null

    private val tick = object : Runnable {
        override fun run() {
            val location = synchronized(this@DeadReckoningController) {
                // A stopped controller returns without reposting, which ends the tick loop.
                if (!running) return
                reckonedLocation()
            }
            location?.let { dispatcher.broadcastLocation(it) }
            dispatcher.handler.postDelayed(this, dispatcher.updateInterval.toLong())
        }
    }

    private fun reckonedLocation(): Location? {
        val location = serverLocation ?: return null
        val pedometer = pedometer ?: return null
        val converter = dispatcher.coordinateConverter ?: return null
        // Before the pedometer has a pose, ticks broadcast nothing but keep rescheduling.
        if (!pedometer.hasPose()) return null
        val pose = pedometer.pose
        // The first two pose values are taken as cartesian x and y on the server location's floor.
        val cartesian = CartesianCoordinate(pose[0].toDouble(), pose[1].toDouble())
        val point = Point(location.buildingIdentifier, location.floorIdentifier, converter.toCoordinate(cartesian), cartesian)
        return Location.Builder(location).timestamp(System.currentTimeMillis()).position(point).build()
    }

    @Synchronized
    fun start() {
        // A repeated start posts no second tick loop.
        if (running) return
        // The pedometer is created on the first start and kept across later stops and starts.
        if (pedometer == null) pedometer = NativePedometer()
        running = true
        dispatcher.handler.post(tick)
    }

    @Synchronized
    fun stop() {
        running = false
        pedometer?.stopDeadReckoning()
        serverLocation = null
        dispatcher.handler.removeCallbacks(tick)
    }
}
