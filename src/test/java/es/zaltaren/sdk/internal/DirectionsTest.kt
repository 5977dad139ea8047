/*
 * Asks the directions manager for routes over building 1's graph and checks step distances, ids,
 * floor changes and the indications built from the steps. One test calls IndicationBuilder
 * directly with steps built by hand. Routes go through sdk.result, so a refusal shows up as an SDK
 * error code. The point and request helpers place points in building 1 by their cartesian
 * coordinates only.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.SdkRule
import es.zaltaren.sdk.ZaltarenSdk
import es.zaltaren.sdk.directions.DirectionsRequest
import es.zaltaren.sdk.model.cartography.Point
import es.zaltaren.sdk.model.directions.Indication.Action
import es.zaltaren.sdk.model.directions.Route
import es.zaltaren.sdk.model.directions.RouteStep
import es.zaltaren.sdk.model.location.CartesianCoordinate
import es.zaltaren.sdk.sdkError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Routes of the sample building (stubs/backend/data/buildings/1) through ZaltarenSdk.directionsManager(). */
@RunWith(RobolectricTestRunner::class)
class DirectionsTest {
    @get:Rule val sdk = SdkRule()

    private fun route(request: DirectionsRequest.Builder) =
        sdk.result<Route?> { ZaltarenSdk.directionsManager().requestDirections(request.build(), it) }

    @Test
    fun routeOnOneFloor() {
        // From (6, 10) to (30, 10) on floor 11, the route has two steps, of 14 and 10.
        val route = route(request(6.0, 10.0, "11").to(point(30.0, 10.0, "11"))).getOrThrow()!!
        assertEquals(listOf(14.0, 10.0), route.steps.map { it.distance })
        assertEquals(listOf(1, 2), route.steps.map { it.id })
        val indication = route.indicationForNextStep(0)
        assertEquals(Action.GO_AHEAD, indication.indicationType)
        // Both straight steps fold into one indication: 14 + 10 = 24.
        assertEquals(24.0, indication.distance, 1e-6)
        assertEquals(Action.END, route.indicationForNextStep(1).indicationType)
    }

    @Test
    fun routeAcrossFloorsWithItsChangeFloorIndication() {
        val request = request(6.0, 10.0, "11").to(point(30.0, 5.0, "12"))
        // The first request fetches the building and its graph; the second is answered from them.
        for (attempt in 1..2) {
            val route = route(request).getOrThrow()!!
            // Only the third step changes floor.
            assertEquals(listOf(false, false, true, false), route.steps.map { it.hasFloorChange() })
            // At the first step, 29 remain before the floor change.
            assertEquals(29.0, route.steps[0].distanceToFloorChange, 1e-6)
            val changeFloor = route.indicationForNextStep(1)
            assertEquals(Action.CHANGE_FLOOR, changeFloor.indicationType)
            // The next level is 1, the level of floor 12.
            assertEquals(1, changeFloor.distanceToNextLevel)
            assertEquals(1, changeFloor.nextLevel)
            assertEquals(Action.GO_AHEAD, route.indicationForNextStep(3).indicationType)
            assertEquals(point(30.0, 5.0, "12").cartesianCoordinate, route.to.cartesianCoordinate)
        }
    }

    @Test
    fun routeToPoi() {
        // The destination is given as POI 102, and the route ends at that POI's floor and
        // position.
        val route = route(request(6.0, 10.0, "11").to("102")).getOrThrow()!!
        assertEquals("12", route.to.floorIdentifier)
        assertEquals(CartesianCoordinate(30.0, 5.0), route.to.cartesianCoordinate)
        assertEquals("102", route.toMap()["poiToIdentifier"])
        // A POI the building lacks: no route (3021).
        assertEquals(3021, route(request(6.0, 10.0, "11").to("999")).sdkError.code)
    }

    @Test
    fun stepOfNoLengthGoesOnStraight() {
        val points = listOf(point(0.0, 20.0, "11"), point(0.0, 10.0, "11"), point(0.0, 10.0, "11"), point(0.0, 0.0, "11"))
        // Three steps along x = 0, from y = 20 down to 0, with lengths 10, 0 and 10. The middle
        // step starts and ends at (0, 10).
        val steps = (0..2).map { RouteStep(it + 1, points[it], points[it + 1], if (it == 1) 0.0 else 10.0, null) }
        val indications = IndicationBuilder().buildIndications(steps, mapOf("11" to 0), null)
        // The step of no length does not break the run: a single GO_AHEAD of 10 + 0 + 10 = 20.
        assertEquals(listOf(Action.GO_AHEAD to 20.0), indications.map { it.indicationType to it.distance })
    }

    @Test
    fun noPathGives3041() {
        // No link of the sample graph carries the tag.
        val result = route(request(6.0, 10.0, "11").to(point(30.0, 5.0, "12")).includedTags(listOf("lift")))
        assertEquals(3041, result.sdkError.code)
    }

    @Test
    fun invalidRequestGives3031() {
        var accepted = true
        val result = sdk.result<Route?> {
            // requestDirections returns whether it took the request. This request has a start but
            // no destination.
            accepted = ZaltarenSdk.directionsManager().requestDirections(request(6.0, 10.0, "11").build(), it)
        }
        assertFalse(accepted)
        assertEquals(3031, result.sdkError.code)
        // The error message names the getter of the missing field.
        assertTrue(result.sdkError.message.contains("getTo()"))
    }

    companion object {
        /**
         * Every point lies in building 1, with no geographic coordinate, only a cartesian one.
         */
        fun point(x: Double, y: Double, floor: String) = Point("1", floor, null, CartesianCoordinate(x, y))
        fun request(x: Double, y: Double, floor: String): DirectionsRequest.Builder =
            DirectionsRequest.Builder().from(point(x, y, floor))
    }
}
