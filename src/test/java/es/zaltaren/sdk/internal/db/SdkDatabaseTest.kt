package es.zaltaren.sdk.internal.db

import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import es.zaltaren.sdk.internal.CartesianPosition
import es.zaltaren.sdk.internal.GeoPosition
import es.zaltaren.sdk.internal.RemoteConfigurationKey
import es.zaltaren.sdk.internal.RemoteConfigurationValue
import es.zaltaren.sdk.internal.RoomPoi
import es.zaltaren.sdk.internal.RoomPoiCategory
import es.zaltaren.sdk.internal.RoomPoint
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SdkDatabaseTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Opened as SdkState.initDatabase opens it; Room refuses its queries on the main thread. */
    private fun <T> withDatabase(name: String, block: (SdkDatabase) -> T): T {
        val database = Room.databaseBuilder(context, SdkDatabase::class.java, name)
            .fallbackToDestructiveMigration()
            .addMigrations(
                SdkDatabase.MIGRATION_1_2, SdkDatabase.MIGRATION_2_3, SdkDatabase.MIGRATION_3_4,
                SdkDatabase.MIGRATION_4_5, SdkDatabase.MIGRATION_5_6, SdkDatabase.MIGRATION_6_7
            )
            .build()
        val executor = Executors.newSingleThreadExecutor()
        try {
            return executor.submit<T> { block(database) }.get()
        } finally {
            executor.shutdown()
            database.close()
        }
    }

    private fun poi(account: String, id: String, building: String) = RoomPoi(
        account, id, "Poi $id", "<p>$id</p>", "c1", listOf("c1", "c2"),
        RoomPoint(building, "f1", GeoPosition(40.4, -3.7), CartesianPosition(12.5, 7.25)),
        mapOf("color" to "red")
    )

    private fun category(id: String, icon: String?) =
        RoomPoiCategory("acc", id, "code-$id", "Name $id", icon, null, null, "base64-$id", id == "c1", mapOf("k" to id))

    @Test
    fun poisCategoriesAndConfigurationRoundTrip() = withDatabase("zaltaren-db.sqlite") { database ->
        val pois = database.indoorPoiDao()
        val p1 = poi("acc", "p1", "b1")
        val p2 = poi("acc", "p2", "b2")
        pois.insertAll(listOf(p1, p2, poi("other", "p3", "b1")))
        val c1 = category("c1", "https://icons.example/c1.png")
        val c2 = category("c2", null)
        pois.insertPoiCategories(listOf(c1, c2))

        assertEquals(p1, pois.findPoi("acc", "p1"))
        assertNull(pois.findPoi("other", "p2"))
        assertEquals(listOf(p1), pois.findByBuilding("acc", "b1"))
        assertEquals(listOf(c2), pois.getPoiCategoriesByIds("acc", listOf("c2", "c9")))
        assertEquals(setOf(c1, c2), pois.getPoiCategories("acc").toSet())

        // Categories and POIs are cleared apart.
        pois.deleteCategories()
        assertEquals(emptyList<RoomPoiCategory>(), pois.getPoiCategories("acc"))
        assertEquals(p2, pois.findPoi("acc", "p2"))
        pois.deleteAll()
        assertNull(pois.findPoi("acc", "p2"))

        val store = database.configurationStore()
        store.saveKey(RemoteConfigurationKey("me@example.com", "Mon, 01 Jan 2024 10:00:00 GMT"))
        val values = arrayOf(
            RemoteConfigurationValue("use_ble", "true", "me@example.com"),
            RemoteConfigurationValue("motion_mode", "BY_FOOT", "me@example.com")
        )
        store.saveValues(*values)
        val stored = store.getConfiguration("me@example.com")!!
        assertEquals("Mon, 01 Jan 2024 10:00:00 GMT", stored.remoteConfiguration.date)
        assertEquals(values.toSet(), stored.values.toSet())
        assertNull(store.getConfiguration("you@example.com"))
    }

    @Test
    fun aVersion6FileOpensWithTheCurrentTables() {
        val file = context.getDatabasePath("zaltaren-db-old.sqlite").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use {
            it.execSQL("CREATE TABLE realtime (id TEXT PRIMARY KEY, lat REAL)")
            it.version = 6
        }
        withDatabase(file.name) { database ->
            database.indoorPoiDao().insertAll(listOf(poi("acc", "p1", "b1")))
            assertEquals("p1", database.indoorPoiDao().findPoi("acc", "p1")!!.poiIdentifier)
        }
    }
}
