package es.zaltaren.sdk.internal.db

import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import es.zaltaren.sdk.internal.ConfigurationDao
import es.zaltaren.sdk.internal.ConfigurationStore
import es.zaltaren.sdk.internal.IndoorPoiDao
import es.zaltaren.sdk.internal.ModelApDao

/**
 * The SDK's database (version 7). Room builds SdkDatabase_Impl, which holds the schema and the DAOs.
 */
internal abstract class SdkDatabase : RoomDatabase() {
    abstract fun realtimeDao(): ConfigurationDao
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
            for (table in TABLES) db.execSQL("DROP TABLE IF EXISTS `$table`")
            SCHEMA.forEach(db::execSQL)
        }
    }

    companion object {
        var instance: SdkDatabase? = null
        var databaseName: String? = null

        private val TABLES = listOf("realtime", "model_aps", "realtime_found_items", "configuration",
            "configuration_values", "indoor_pois", "poi_categories")
        private val SCHEMA = listOf(
            "CREATE TABLE IF NOT EXISTS `realtime` (`id` TEXT NOT NULL, `userEmail` TEXT NOT NULL, `sessionId` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `provider` TEXT NOT NULL, `deviceId` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `accuracy` REAL NOT NULL, `bearingDegrees` REAL NOT NULL, `bearingRadians` REAL NOT NULL, `quality` TEXT NOT NULL, `bearingQuality` TEXT NOT NULL, `cartesianBearingDegrees` REAL, `x` REAL, `y` REAL, `buildingId` TEXT, `floorId` TEXT, `closestBuildingId` TEXT, `snr` REAL, PRIMARY KEY(`id`))",
            "CREATE TABLE IF NOT EXISTS `model_aps` (`buildingId` TEXT NOT NULL, `type` TEXT NOT NULL, `id` INTEGER NOT NULL, PRIMARY KEY(`buildingId`, `type`, `id`))",
            "CREATE TABLE IF NOT EXISTS `realtime_found_items` (`id` TEXT NOT NULL, `type` TEXT NOT NULL, `lat` REAL NOT NULL, `long` REAL NOT NULL, `x` REAL, `y` REAL, `realtimePositionId` TEXT NOT NULL, PRIMARY KEY(`id`, `type`, `realtimePositionId`), FOREIGN KEY(`realtimePositionId`) REFERENCES `realtime`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
            "CREATE TABLE IF NOT EXISTS `configuration` (`organizationId` TEXT NOT NULL, `date` TEXT NOT NULL, PRIMARY KEY(`organizationId`))",
            "CREATE TABLE IF NOT EXISTS `configuration_values` (`name` TEXT NOT NULL, `value` TEXT NOT NULL, `configurationId` TEXT NOT NULL, PRIMARY KEY(`configurationId`, `name`), FOREIGN KEY(`configurationId`) REFERENCES `configuration`(`organizationId`) ON UPDATE CASCADE ON DELETE CASCADE )",
            "CREATE TABLE IF NOT EXISTS `indoor_pois` (`accountIdentifier` TEXT NOT NULL, `poiIdentifier` TEXT NOT NULL, `name` TEXT NOT NULL, `infoHtml` TEXT NOT NULL, `poiCategoryIdentifier` TEXT NOT NULL, `poiCategoryIdentifiers` TEXT NOT NULL, `customFields` TEXT NOT NULL, `position_buildingIdentifier` TEXT NOT NULL, `position_floorIdentifier` TEXT NOT NULL, `position_latitude` REAL NOT NULL, `position_longitude` REAL NOT NULL, `position_x` REAL NOT NULL, `position_y` REAL NOT NULL, PRIMARY KEY(`accountIdentifier`, `poiIdentifier`))",
            "CREATE INDEX IF NOT EXISTS `index_indoor_pois_poiCategoryIdentifier` ON `indoor_pois` (`poiCategoryIdentifier`)",
            "CREATE TABLE IF NOT EXISTS `poi_categories` (`accountIdentifier` TEXT NOT NULL, `poiCategoryIdentifier` TEXT NOT NULL, `code` TEXT NOT NULL, `name` TEXT NOT NULL, `unselectedIconUrl` TEXT, `selectedIconUrl` TEXT, `unselectedIconBase64` TEXT, `selectedIconBase64` TEXT, `isPublic` INTEGER NOT NULL, `customFields` TEXT NOT NULL, PRIMARY KEY(`accountIdentifier`, `poiCategoryIdentifier`))"
        )

        val MIGRATION_1_2: Migration = RecreateTables(1)
        val MIGRATION_2_3: Migration = RecreateTables(2)
        val MIGRATION_3_4: Migration = RecreateTables(3)
        val MIGRATION_4_5: Migration = RecreateTables(4)
        val MIGRATION_5_6: Migration = RecreateTables(5)
        val MIGRATION_6_7: Migration = RecreateTables(6)
    }
}
