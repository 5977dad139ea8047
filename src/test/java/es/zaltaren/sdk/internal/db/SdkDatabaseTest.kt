/*
 * Checks the Room database the SDK opens for a server. The POI DAO keeps rows apart by account,
 * and a version 6 file left at the database path still opens. withDatabase clears the shared
 * instance, opens the database for a local server URL, runs the block off the main thread and
 * closes the database afterwards, even when the block throws.
 */
package es.zaltaren.sdk.internal.db

import android.database.sqlite.SQLiteDatabase
import es.zaltaren.sdk.internal.CartesianPosition
import es.zaltaren.sdk.internal.GeoPosition
import es.zaltaren.sdk.internal.RoomPoi
import es.zaltaren.sdk.internal.RoomPoiCategory
import es.zaltaren.sdk.internal.RoomPoint
import es.zaltaren.sdk.internal.SdkState
import es.zaltaren.sdk.offMainThread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SdkDatabaseTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Opened as ZaltarenSdk.init opens it for this server; used off the main thread, as Room requires. */
    private fun <T> withDatabase(block: (SdkDatabase) -> T): T {
        SdkState.appContext = context
        // Clearing the singleton makes each call open the database again instead of reusing one
        // from an earlier test.
        SdkDatabase.instance = null
        SdkState.initDatabase("http://127.0.0.1:8080")
        try {
            return offMainThread { block(SdkState.database) }
        } finally {
            SdkState.database.close()
        }
    }

    @Test
    fun poisAndCategoriesRoundTripUnderTheirAccount() = withDatabase { database ->
        val pois = database.indoorPoiDao()
        val poi = RoomPoi(
            "acc", "p1", "Poi", "<p>p1</p>", "c1", listOf("c1", "c2"),
            RoomPoint("b1", "f1", GeoPosition(40.4, -3.7), CartesianPosition(12.5, 7.25)), mapOf("color" to "red")
        )
        val category = RoomPoiCategory("acc", "c1", "code", "Name", "https://icons.example/c1.png", null, null, "base64", true, mapOf("k" to "v"))
        // The copy has another account and identifier, so queries for account "acc" return only
        // the first row, and findPoi finds nothing for "p2" under "acc".
        pois.insertAll(listOf(poi, poi.copy(accountIdentifier = "other", poiIdentifier = "p2")))
        pois.insertPoiCategories(listOf(category))

        assertEquals(listOf(poi), pois.findByBuilding("acc", "b1"))
        assertEquals(poi, pois.findPoi("acc", "p1"))
        assertNull(pois.findPoi("acc", "p2"))
        assertEquals(listOf(category), pois.getPoiCategories("acc"))
    }

    @Test
    fun aVersion6FileOpensWithTheCurrentTables() {
        // The file name matches the host of the URL withDatabase opens, and its folder is created
        // because it may not exist yet.
        val file = context.getDatabasePath("zaltaren-db-127.0.0.1.sqlite").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use {
            it.execSQL("CREATE TABLE realtime (id TEXT PRIMARY KEY, lat REAL)")
            // A version 6 file holding a table the current schema lacks makes the open below go
            // through the upgrade from 6. The query then runs on the current tables and finds no
            // rows.
            it.version = 6
        }
        withDatabase { assertEquals(emptyList<RoomPoi>(), it.indoorPoiDao().findByBuilding("acc", "b1")) }
    }
}
