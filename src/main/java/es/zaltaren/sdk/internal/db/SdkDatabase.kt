package es.zaltaren.sdk.internal.db

import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import es.zaltaren.sdk.internal.RealtimePositionDao
import es.zaltaren.sdk.internal.ConfigurationStore
import es.zaltaren.sdk.internal.IndoorPoiDao
import es.zaltaren.sdk.internal.ModelApDao

/**
 * The SDK's database (version 7). Room builds SdkDatabase_Impl, which holds the schema and the DAOs.
 */
internal abstract class SdkDatabase : RoomDatabase() {
    abstract fun realtimeDao(): RealtimePositionDao
    abstract fun modelApsDao(): ModelApDao
    abstract fun configurationStore(): ConfigurationStore
    abstract fun indoorPoiDao(): IndoorPoiDao

    fun buildingApsDao(): ModelApDao = modelApsDao()

    /** What DatabaseCache clears besides the POIs and categories: the model APs of the buildings. */
    fun cacheDao(): ModelApDao = modelApsDao()

    /**
     * Rebuilds the tables of version 7 from nothing: the layouts of the older versions are not
     * known, and everything kept here is fetched again from the server.
     */
    private class RecreateTables(startVersion: Int) : Migration(startVersion, startVersion + 1) {
        override fun migrate(db: SupportSQLiteDatabase) {
            SdkDatabase_Impl.dropTables(db)
            SdkDatabase_Impl.createTables(db)
        }
    }

    companion object {
        var instance: SdkDatabase? = null
        var databaseName: String? = null

        val MIGRATION_1_2: Migration = RecreateTables(1)
        val MIGRATION_2_3: Migration = RecreateTables(2)
        val MIGRATION_3_4: Migration = RecreateTables(3)
        val MIGRATION_4_5: Migration = RecreateTables(4)
        val MIGRATION_5_6: Migration = RecreateTables(5)
        val MIGRATION_6_7: Migration = RecreateTables(6)
    }
}
