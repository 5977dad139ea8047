/*
 * Exercises the calibration manager against the backend server: fetching a floor's Wi-Fi scans and
 * calibrated areas, and uploading local calibration files. A successful upload moves each file
 * under calibrations/uploaded, and the server stores it under the building's sim_files. A 422
 * answer instead deletes the file and building 1's cached data.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.SdkRule
import es.zaltaren.sdk.ZaltarenSdk
import es.zaltaren.sdk.model.calibration.LocalCalibration
import es.zaltaren.sdk.model.cartography.Building
import es.zaltaren.sdk.sdkError
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The calibration jobs, from ZaltarenSdk.calibrationManager() against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class CalibrationTest {
    @get:Rule
    val sdk = SdkRule()
    /**
     * Cast to the implementation so the test can read wifiScans after fetching.
     */
    private val manager get() = ZaltarenSdk.calibrationManager() as CalibrationManagerImpl

    private fun building() = sdk.result<List<Building>> {
        ZaltarenSdk.communicationManager().fetchBuildings(NetworkOptionsHolder(), it)
    }.getOrThrow()[0]

    /**
     * Writes text to a file under the app's calibrations directory, creating the directory first,
     * and wraps that file.
     */
    private fun calibration(name: String, text: String) =
        LocalCalibration(File(sdk.app.filesDir, "calibrations/$name").apply { parentFile!!.mkdirs(); writeText(text) })

    @Test
    fun floorWifiScansAndCalibratedAreasFetched() {
        val building = building()
        val floor = building.floors[0]
        val scans = sdk.result<Any> { manager.fetchWifiScans(building, floor, it) }.getOrThrow() as CalibrationWifiScans
        assertEquals(listOf(-58, -63), scans.scans[0].readings.values.toList())
        // The fetched scans are kept in the manager, keyed by the floor identifier "11".
        assertEquals(scans, manager.wifiScans["11"])
        @Suppress("UNCHECKED_CAST")
        val area = (sdk.result<Any> { manager.fetchCalibratedAreas(building, floor, it) }.getOrThrow() as List<CalibratedArea>).single()
        assertEquals("a11", area.identifier)
        // Each cartesian point placed inside the building, the areas' y growing northwards
        assertEquals(listOf(1.0, 1.0), area.points[0].cartesianCoordinate.let { listOf(it.x, it.y) })
        // Every point must lie within 0.0001 degrees of latitude and 0.00025 degrees of longitude
        // of 40.4168, -3.7038.
        assertTrue(area.points.all { Math.abs(it.coordinate.latitude - 40.4168) < 0.0001 && Math.abs(it.coordinate.longitude + 3.7038) < 0.00025 })
        assertTrue(area.points[0].coordinate.latitude < area.points[3].coordinate.latitude)
    }

    @Test
    fun uploadMovesTheFilesAndAn422DropsThem() {
        val sent = calibration("c1.sim", "recorded")
        assertEquals(listOf(sent), sdk.result<List<LocalCalibration>> { manager.uploadCalibrations(1, listOf(sent), it) }.getOrThrow())
        assertEquals("recorded", File(sdk.app.filesDir, "calibrations/uploaded/c1.sim").readText())
        assertEquals("recorded", File(sdk.uploads, "buildings/1/sim_files/c1.sim").readText())

        val building = building()
        sdk.result<Any> { manager.fetchWifiScans(building, building.floors[0], it) }
        // Building 1's cache directory, which the rejected upload must remove.
        val cached = File((SdkState.cache as CacheManager).cacheDir, "buildings/1")
        sdk.awaitUntil { cached.exists() } // written in the background
        // This empty file is the upload that gets a 422 answer.
        val empty = calibration("c2.sim", "")
        val error = sdk.result<List<LocalCalibration>> { manager.uploadCalibrations(1, listOf(empty), it) }.sdkError
        assertEquals(422, error.code)
        // On 422 the local file is deleted rather than moved, and building 1's cache is cleared.
        assertFalse(empty.file.exists())
        assertFalse(cached.exists())
    }
}
