package es.zaltaren.sdk.internal.db;

import androidx.room.n_2;
import androidx.room.t0_2;
import androidx.room.w_2;

import es.zaltaren.sdk.internal.ConfigurationDao;
import es.zaltaren.sdk.internal.ConfigurationDaoImpl;
import es.zaltaren.sdk.internal.ConfigurationStore;
import es.zaltaren.sdk.internal.IndoorPoiDao;
import es.zaltaren.sdk.internal.ModelApDao;
import es.zaltaren.sdk.internal.ModelApDaoImpl;
import es.zaltaren.sdk.internal.RealtimeDao;
import es.zaltaren.sdk.internal.RoomIndoorPoiDao;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import z0.g_2;
import z0.h_2;

/**
 * Concrete database over seven tables. It creates and validates the schema, wipes all rows on
 * request, and hands out one lazily built instance of each DAO.
 */
public final class SdkDatabase_Impl extends SdkDatabase {
    /**
     * The DAO fields are volatile so the unlocked read in each getter sees a fully constructed
     * object published by another thread.
     */
    public volatile ConfigurationDao configurationDao;

    public volatile ModelApDao realtimeDao;

    public volatile ConfigurationStore poiDao;

    public volatile IndoorPoiDao poiCategoryDao;

    @Override
    public h_2 createOpenHelper(n_2 configuration) {
        final t0_2 _openCallback = new t0_2(configuration, new t0_2.a_2(7) {
            @Override
            public void createAllTables(g_2 db) {
                // Every statement uses IF NOT EXISTS, so running this against a file that already
                // holds some of the tables leaves those tables as they are.
                db.q("CREATE TABLE IF NOT EXISTS `realtime` (`id` TEXT NOT NULL, `userEmail` TEXT NOT NULL, `sessionId` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `provider` TEXT NOT NULL, `deviceId` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `accuracy` REAL NOT NULL, `bearingDegrees` REAL NOT NULL, `bearingRadians` REAL NOT NULL, `quality` TEXT NOT NULL, `bearingQuality` TEXT NOT NULL, `cartesianBearingDegrees` REAL, `x` REAL, `y` REAL, `buildingId` TEXT, `floorId` TEXT, `closestBuildingId` TEXT, `snr` REAL, PRIMARY KEY(`id`))");
                db.q("CREATE TABLE IF NOT EXISTS `model_aps` (`buildingId` TEXT NOT NULL, `type` TEXT NOT NULL, `id` INTEGER NOT NULL, PRIMARY KEY(`buildingId`, `type`, `id`))");
                // Deleting a realtime row removes its found items through ON DELETE CASCADE. This
                // only takes effect because onOpen turns foreign keys on for the connection.
                db.q("CREATE TABLE IF NOT EXISTS `realtime_found_items` (`id` TEXT NOT NULL, `type` TEXT NOT NULL, `lat` REAL NOT NULL, `long` REAL NOT NULL, `x` REAL, `y` REAL, `realtimePositionId` TEXT NOT NULL, PRIMARY KEY(`id`, `type`, `realtimePositionId`), FOREIGN KEY(`realtimePositionId`) REFERENCES `realtime`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                db.q("CREATE TABLE IF NOT EXISTS `configuration` (`organizationId` TEXT NOT NULL, `date` TEXT NOT NULL, PRIMARY KEY(`organizationId`))");
                // Changing a configuration's organizationId or deleting it carries over to its
                // values, since both actions cascade.
                db.q("CREATE TABLE IF NOT EXISTS `configuration_values` (`name` TEXT NOT NULL, `value` TEXT NOT NULL, `configurationId` TEXT NOT NULL, PRIMARY KEY(`configurationId`, `name`), FOREIGN KEY(`configurationId`) REFERENCES `configuration`(`organizationId`) ON UPDATE CASCADE ON DELETE CASCADE )");
                db.q("CREATE TABLE IF NOT EXISTS `indoor_pois` (`accountIdentifier` TEXT NOT NULL, `poiIdentifier` TEXT NOT NULL, `name` TEXT NOT NULL, `infoHtml` TEXT NOT NULL, `poiCategoryIdentifier` TEXT NOT NULL, `poiCategoryIdentifiers` TEXT NOT NULL, `customFields` TEXT NOT NULL, `position_buildingIdentifier` TEXT NOT NULL, `position_floorIdentifier` TEXT NOT NULL, `position_latitude` REAL NOT NULL, `position_longitude` REAL NOT NULL, `position_x` REAL NOT NULL, `position_y` REAL NOT NULL, PRIMARY KEY(`accountIdentifier`, `poiIdentifier`))");
                // Only poiCategoryIdentifier is indexed. indoor_pois has no foreign key to
                // poi_categories, so a POI may name a category that has no row.
                db.q("CREATE INDEX IF NOT EXISTS `index_indoor_pois_poiCategoryIdentifier` ON `indoor_pois` (`poiCategoryIdentifier`)");
                db.q("CREATE TABLE IF NOT EXISTS `poi_categories` (`accountIdentifier` TEXT NOT NULL, `poiCategoryIdentifier` TEXT NOT NULL, `code` TEXT NOT NULL, `name` TEXT NOT NULL, `unselectedIconUrl` TEXT, `selectedIconUrl` TEXT, `unselectedIconBase64` TEXT, `selectedIconBase64` TEXT, `isPublic` INTEGER NOT NULL, `customFields` TEXT NOT NULL, PRIMARY KEY(`accountIdentifier`, `poiCategoryIdentifier`))");
                db.q("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The hash written here is the same string passed as the first hash to the
                // constructor below. The two copies are kept identical.
                db.q("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f4f3b5714b794e826f1e564c54d8117f')");
            }

            @Override
            public void dropAllTables(g_2 db) {
                db.q("DROP TABLE IF EXISTS `realtime`");
                db.q("DROP TABLE IF EXISTS `model_aps`");
                db.q("DROP TABLE IF EXISTS `realtime_found_items`");
                db.q("DROP TABLE IF EXISTS `configuration`");
                db.q("DROP TABLE IF EXISTS `configuration_values`");
                db.q("DROP TABLE IF EXISTS `indoor_pois`");
                db.q("DROP TABLE IF EXISTS `poi_categories`");
                // Registered callbacks get b() only after every table has been dropped, in list
                // order. A null list means none are registered.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).b(db);
                    }
                }
            }

            @Override
            public void onCreate(g_2 db) {
                // No tables are touched here. Only registered callbacks are run, in list order.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).a(db);
                    }
                }
            }

            @Override
            public void onOpen(g_2 db) {
                // The connection is stored before the callbacks run, so code they reach can use
                // it.
                mDatabase = db;
                db.q("PRAGMA foreign_keys = ON");
                internalInitInvalidationTracker(db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).c(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(g_2 db) {
                x0.c_2.a(db);
            }

            @Override
            public void onPostMigrate(g_2 db) {
            }

            @Override
            public t0_2.b_2 onValidateSchema(g_2 db) {
                // The expected layout of every table must match the CREATE statements above
                // exactly. The first table that differs ends validation with a message showing
                // both versions. The map capacity equals the column count, here 20.
                final HashMap<String, x0.g_2.a_2> _columnsRealtime = new HashMap<String, x0.g_2.a_2>(20);
                // The boolean matches NOT NULL in the DDL. The number is the column's position in
                // the primary key, with 0 for non-key columns.
                _columnsRealtime.put("id", new x0.g_2.a_2("id", "TEXT", true, 1, null, 1));
                _columnsRealtime.put("userEmail", new x0.g_2.a_2("userEmail", "TEXT", true, 0, null, 1));
                _columnsRealtime.put("sessionId", new x0.g_2.a_2("sessionId", "INTEGER", true, 0, null, 1));
                _columnsRealtime.put("timestamp", new x0.g_2.a_2("timestamp", "INTEGER", true, 0, null, 1));
                _columnsRealtime.put("provider", new x0.g_2.a_2("provider", "TEXT", true, 0, null, 1));
                _columnsRealtime.put("deviceId", new x0.g_2.a_2("deviceId", "TEXT", true, 0, null, 1));
                _columnsRealtime.put("latitude", new x0.g_2.a_2("latitude", "REAL", true, 0, null, 1));
                _columnsRealtime.put("longitude", new x0.g_2.a_2("longitude", "REAL", true, 0, null, 1));
                _columnsRealtime.put("accuracy", new x0.g_2.a_2("accuracy", "REAL", true, 0, null, 1));
                _columnsRealtime.put("bearingDegrees", new x0.g_2.a_2("bearingDegrees", "REAL", true, 0, null, 1));
                _columnsRealtime.put("bearingRadians", new x0.g_2.a_2("bearingRadians", "REAL", true, 0, null, 1));
                _columnsRealtime.put("quality", new x0.g_2.a_2("quality", "TEXT", true, 0, null, 1));
                _columnsRealtime.put("bearingQuality", new x0.g_2.a_2("bearingQuality", "TEXT", true, 0, null, 1));
                _columnsRealtime.put("cartesianBearingDegrees", new x0.g_2.a_2("cartesianBearingDegrees", "REAL", false, 0, null, 1));
                _columnsRealtime.put("x", new x0.g_2.a_2("x", "REAL", false, 0, null, 1));
                _columnsRealtime.put("y", new x0.g_2.a_2("y", "REAL", false, 0, null, 1));
                _columnsRealtime.put("buildingId", new x0.g_2.a_2("buildingId", "TEXT", false, 0, null, 1));
                _columnsRealtime.put("floorId", new x0.g_2.a_2("floorId", "TEXT", false, 0, null, 1));
                _columnsRealtime.put("closestBuildingId", new x0.g_2.a_2("closestBuildingId", "TEXT", false, 0, null, 1));
                _columnsRealtime.put("snr", new x0.g_2.a_2("snr", "REAL", false, 0, null, 1));
                final HashSet<x0.g_2.b_2> _foreignKeysRealtime = new HashSet<x0.g_2.b_2>(0);
                final HashSet<x0.g_2.d_2> _indicesRealtime = new HashSet<x0.g_2.d_2>(0);
                final x0.g_2 _infoRealtime = new x0.g_2("realtime", _columnsRealtime, _foreignKeysRealtime, _indicesRealtime);
                final x0.g_2 _existingRealtime = x0.g_2.a(db, "realtime");
                if (! _infoRealtime.equals(_existingRealtime)) {
                    return new t0_2.b_2(false, "realtime(es.zaltaren.sdk.internal.db.RealtimePosition).\n"
                            + " Expected:\n" + _infoRealtime + "\n"
                            + " Found:\n" + _existingRealtime);
                }
                final HashMap<String, x0.g_2.a_2> _columnsModelAps = new HashMap<String, x0.g_2.a_2>(3);
                // In the composite key PRIMARY KEY(buildingId, type, id), the positions are 1, 2
                // and 3 in that order.
                _columnsModelAps.put("buildingId", new x0.g_2.a_2("buildingId", "TEXT", true, 1, null, 1));
                _columnsModelAps.put("type", new x0.g_2.a_2("type", "TEXT", true, 2, null, 1));
                _columnsModelAps.put("id", new x0.g_2.a_2("id", "INTEGER", true, 3, null, 1));
                final HashSet<x0.g_2.b_2> _foreignKeysModelAps = new HashSet<x0.g_2.b_2>(0);
                final HashSet<x0.g_2.d_2> _indicesModelAps = new HashSet<x0.g_2.d_2>(0);
                final x0.g_2 _infoModelAps = new x0.g_2("model_aps", _columnsModelAps, _foreignKeysModelAps, _indicesModelAps);
                final x0.g_2 _existingModelAps = x0.g_2.a(db, "model_aps");
                if (! _infoModelAps.equals(_existingModelAps)) {
                    return new t0_2.b_2(false, "model_aps(es.zaltaren.sdk.internal.db.ModelAp).\n"
                            + " Expected:\n" + _infoModelAps + "\n"
                            + " Found:\n" + _existingModelAps);
                }
                final HashMap<String, x0.g_2.a_2> _columnsRealtimeFoundItems = new HashMap<String, x0.g_2.a_2>(7);
                _columnsRealtimeFoundItems.put("id", new x0.g_2.a_2("id", "TEXT", true, 1, null, 1));
                _columnsRealtimeFoundItems.put("type", new x0.g_2.a_2("type", "TEXT", true, 2, null, 1));
                _columnsRealtimeFoundItems.put("lat", new x0.g_2.a_2("lat", "REAL", true, 0, null, 1));
                _columnsRealtimeFoundItems.put("long", new x0.g_2.a_2("long", "REAL", true, 0, null, 1));
                _columnsRealtimeFoundItems.put("x", new x0.g_2.a_2("x", "REAL", false, 0, null, 1));
                _columnsRealtimeFoundItems.put("y", new x0.g_2.a_2("y", "REAL", false, 0, null, 1));
                _columnsRealtimeFoundItems.put("realtimePositionId", new x0.g_2.a_2("realtimePositionId", "TEXT", true, 3, null, 1));
                final HashSet<x0.g_2.b_2> _foreignKeysRealtimeFoundItems = new HashSet<x0.g_2.b_2>(1);
                // The two action strings follow the order delete, then update. This mirrors ON
                // DELETE CASCADE ON UPDATE NO ACTION in the DDL.
                _foreignKeysRealtimeFoundItems.add(new x0.g_2.b_2("realtime", "CASCADE", "NO ACTION", Arrays.asList("realtimePositionId"), Arrays.asList("id")));
                final HashSet<x0.g_2.d_2> _indicesRealtimeFoundItems = new HashSet<x0.g_2.d_2>(0);
                final x0.g_2 _infoRealtimeFoundItems = new x0.g_2("realtime_found_items", _columnsRealtimeFoundItems, _foreignKeysRealtimeFoundItems, _indicesRealtimeFoundItems);
                final x0.g_2 _existingRealtimeFoundItems = x0.g_2.a(db, "realtime_found_items");
                if (! _infoRealtimeFoundItems.equals(_existingRealtimeFoundItems)) {
                    return new t0_2.b_2(false, "realtime_found_items(es.zaltaren.sdk.internal.db.RealtimeFoundItem).\n"
                            + " Expected:\n" + _infoRealtimeFoundItems + "\n"
                            + " Found:\n" + _existingRealtimeFoundItems);
                }
                final HashMap<String, x0.g_2.a_2> _columnsConfiguration = new HashMap<String, x0.g_2.a_2>(2);
                _columnsConfiguration.put("organizationId", new x0.g_2.a_2("organizationId", "TEXT", true, 1, null, 1));
                _columnsConfiguration.put("date", new x0.g_2.a_2("date", "TEXT", true, 0, null, 1));
                final HashSet<x0.g_2.b_2> _foreignKeysConfiguration = new HashSet<x0.g_2.b_2>(0);
                final HashSet<x0.g_2.d_2> _indicesConfiguration = new HashSet<x0.g_2.d_2>(0);
                final x0.g_2 _infoConfiguration = new x0.g_2("configuration", _columnsConfiguration, _foreignKeysConfiguration, _indicesConfiguration);
                final x0.g_2 _existingConfiguration = x0.g_2.a(db, "configuration");
                if (! _infoConfiguration.equals(_existingConfiguration)) {
                    return new t0_2.b_2(false, "configuration(es.zaltaren.sdk.internal.db.RemoteConfiguration).\n"
                            + " Expected:\n" + _infoConfiguration + "\n"
                            + " Found:\n" + _existingConfiguration);
                }
                final HashMap<String, x0.g_2.a_2> _columnsConfigurationValues = new HashMap<String, x0.g_2.a_2>(3);
                // Key positions follow PRIMARY KEY(configurationId, name), not the declaration
                // order. So name is 2 and configurationId is 1, even though name is declared
                // first.
                _columnsConfigurationValues.put("name", new x0.g_2.a_2("name", "TEXT", true, 2, null, 1));
                _columnsConfigurationValues.put("value", new x0.g_2.a_2("value", "TEXT", true, 0, null, 1));
                _columnsConfigurationValues.put("configurationId", new x0.g_2.a_2("configurationId", "TEXT", true, 1, null, 1));
                final HashSet<x0.g_2.b_2> _foreignKeysConfigurationValues = new HashSet<x0.g_2.b_2>(1);
                _foreignKeysConfigurationValues.add(new x0.g_2.b_2("configuration", "CASCADE", "CASCADE", Arrays.asList("configurationId"), Arrays.asList("organizationId")));
                final HashSet<x0.g_2.d_2> _indicesConfigurationValues = new HashSet<x0.g_2.d_2>(0);
                final x0.g_2 _infoConfigurationValues = new x0.g_2("configuration_values", _columnsConfigurationValues, _foreignKeysConfigurationValues, _indicesConfigurationValues);
                final x0.g_2 _existingConfigurationValues = x0.g_2.a(db, "configuration_values");
                if (! _infoConfigurationValues.equals(_existingConfigurationValues)) {
                    return new t0_2.b_2(false, "configuration_values(es.zaltaren.sdk.internal.db.RemoteConfigurationValue).\n"
                            + " Expected:\n" + _infoConfigurationValues + "\n"
                            + " Found:\n" + _existingConfigurationValues);
                }
                final HashMap<String, x0.g_2.a_2> _columnsIndoorPois = new HashMap<String, x0.g_2.a_2>(13);
                _columnsIndoorPois.put("accountIdentifier", new x0.g_2.a_2("accountIdentifier", "TEXT", true, 1, null, 1));
                _columnsIndoorPois.put("poiIdentifier", new x0.g_2.a_2("poiIdentifier", "TEXT", true, 2, null, 1));
                _columnsIndoorPois.put("name", new x0.g_2.a_2("name", "TEXT", true, 0, null, 1));
                _columnsIndoorPois.put("infoHtml", new x0.g_2.a_2("infoHtml", "TEXT", true, 0, null, 1));
                _columnsIndoorPois.put("poiCategoryIdentifier", new x0.g_2.a_2("poiCategoryIdentifier", "TEXT", true, 0, null, 1));
                _columnsIndoorPois.put("poiCategoryIdentifiers", new x0.g_2.a_2("poiCategoryIdentifiers", "TEXT", true, 0, null, 1));
                _columnsIndoorPois.put("customFields", new x0.g_2.a_2("customFields", "TEXT", true, 0, null, 1));
                _columnsIndoorPois.put("position_buildingIdentifier", new x0.g_2.a_2("position_buildingIdentifier", "TEXT", true, 0, null, 1));
                _columnsIndoorPois.put("position_floorIdentifier", new x0.g_2.a_2("position_floorIdentifier", "TEXT", true, 0, null, 1));
                _columnsIndoorPois.put("position_latitude", new x0.g_2.a_2("position_latitude", "REAL", true, 0, null, 1));
                _columnsIndoorPois.put("position_longitude", new x0.g_2.a_2("position_longitude", "REAL", true, 0, null, 1));
                _columnsIndoorPois.put("position_x", new x0.g_2.a_2("position_x", "REAL", true, 0, null, 1));
                _columnsIndoorPois.put("position_y", new x0.g_2.a_2("position_y", "REAL", true, 0, null, 1));
                final HashSet<x0.g_2.b_2> _foreignKeysIndoorPois = new HashSet<x0.g_2.b_2>(0);
                final HashSet<x0.g_2.d_2> _indicesIndoorPois = new HashSet<x0.g_2.d_2>(1);
                // The false matches the plain, non-UNIQUE CREATE INDEX. The ordering list pairs
                // one direction with each indexed column.
                _indicesIndoorPois.add(new x0.g_2.d_2("index_indoor_pois_poiCategoryIdentifier", false, Arrays.asList("poiCategoryIdentifier"), Arrays.asList("ASC")));
                final x0.g_2 _infoIndoorPois = new x0.g_2("indoor_pois", _columnsIndoorPois, _foreignKeysIndoorPois, _indicesIndoorPois);
                final x0.g_2 _existingIndoorPois = x0.g_2.a(db, "indoor_pois");
                if (! _infoIndoorPois.equals(_existingIndoorPois)) {
                    return new t0_2.b_2(false, "indoor_pois(es.zaltaren.sdk.communication.internal.room.RoomPoi).\n"
                            + " Expected:\n" + _infoIndoorPois + "\n"
                            + " Found:\n" + _existingIndoorPois);
                }
                final HashMap<String, x0.g_2.a_2> _columnsPoiCategories = new HashMap<String, x0.g_2.a_2>(10);
                _columnsPoiCategories.put("accountIdentifier", new x0.g_2.a_2("accountIdentifier", "TEXT", true, 1, null, 1));
                _columnsPoiCategories.put("poiCategoryIdentifier", new x0.g_2.a_2("poiCategoryIdentifier", "TEXT", true, 2, null, 1));
                _columnsPoiCategories.put("code", new x0.g_2.a_2("code", "TEXT", true, 0, null, 1));
                _columnsPoiCategories.put("name", new x0.g_2.a_2("name", "TEXT", true, 0, null, 1));
                _columnsPoiCategories.put("unselectedIconUrl", new x0.g_2.a_2("unselectedIconUrl", "TEXT", false, 0, null, 1));
                _columnsPoiCategories.put("selectedIconUrl", new x0.g_2.a_2("selectedIconUrl", "TEXT", false, 0, null, 1));
                _columnsPoiCategories.put("unselectedIconBase64", new x0.g_2.a_2("unselectedIconBase64", "TEXT", false, 0, null, 1));
                _columnsPoiCategories.put("selectedIconBase64", new x0.g_2.a_2("selectedIconBase64", "TEXT", false, 0, null, 1));
                _columnsPoiCategories.put("isPublic", new x0.g_2.a_2("isPublic", "INTEGER", true, 0, null, 1));
                _columnsPoiCategories.put("customFields", new x0.g_2.a_2("customFields", "TEXT", true, 0, null, 1));
                final HashSet<x0.g_2.b_2> _foreignKeysPoiCategories = new HashSet<x0.g_2.b_2>(0);
                final HashSet<x0.g_2.d_2> _indicesPoiCategories = new HashSet<x0.g_2.d_2>(0);
                final x0.g_2 _infoPoiCategories = new x0.g_2("poi_categories", _columnsPoiCategories, _foreignKeysPoiCategories, _indicesPoiCategories);
                final x0.g_2 _existingPoiCategories = x0.g_2.a(db, "poi_categories");
                if (! _infoPoiCategories.equals(_existingPoiCategories)) {
                    return new t0_2.b_2(false, "poi_categories(es.zaltaren.sdk.communication.internal.room.RoomPoiCategory).\n"
                            + " Expected:\n" + _infoPoiCategories + "\n"
                            + " Found:\n" + _existingPoiCategories);
                }
                // Reached only when all seven tables matched.
                return new t0_2.b_2(true, null);
            }
        }, "f4f3b5714b794e826f1e564c54d8117f", "26ac5370c26076583a782670c93765fd");
        final h_2.b_2 _sqliteConfig = h_2.b_2.a(configuration.b)
                .c(configuration.c)
                .b(_openCallback)
                .a();
        final h_2 _helper = configuration.a.a(_sqliteConfig);
        return _helper;
    }

    @Override
    public w_2 createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // The names here must cover every created table. The empty maps mean there are no shadow
        // tables and no views to track.
        return new w_2(this, _shadowTablesMap, _viewTables, "realtime", "model_aps", "realtime_found_items", "configuration", "configuration_values", "indoor_pois", "poi_categories");
    }

    @Override
    public void clearAllTables() {
        // This runs blocking SQL and a VACUUM, so it is refused on the main thread.
        super.assertNotMainThread();
        final g_2 _db = super.getOpenHelper().getWritableDatabase();
        // From Lollipop on, foreign-key checks are deferred to commit inside the transaction.
        // Older versions turn enforcement off entirely instead.
        final boolean _supportsDeferForeignKeys = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
        try {
            if (!_supportsDeferForeignKeys) {
                // This is done before the transaction begins, because SQLite ignores a change to
                // foreign_keys while a transaction is open.
                _db.q("PRAGMA foreign_keys = FALSE");
            }
            super.beginTransaction();
            if (_supportsDeferForeignKeys) {
                // This is set after beginTransaction because SQLite resets defer_foreign_keys when
                // each transaction ends.
                _db.q("PRAGMA defer_foreign_keys = TRUE");
            }
            // Parents are deleted before their children (realtime before realtime_found_items,
            // configuration before configuration_values). Cascades may remove child rows early.
            // Deferred checking keeps any intermediate state from failing before commit.
            _db.q("DELETE FROM `realtime`");
            _db.q("DELETE FROM `model_aps`");
            _db.q("DELETE FROM `realtime_found_items`");
            _db.q("DELETE FROM `configuration`");
            _db.q("DELETE FROM `configuration_values`");
            _db.q("DELETE FROM `indoor_pois`");
            _db.q("DELETE FROM `poi_categories`");
            // Without this call the transaction ends without committing, and every DELETE above is
            // discarded.
            super.setTransactionSuccessful();
        } finally {
            // This runs even if a DELETE throws, so the transaction never stays open.
            super.endTransaction();
            if (!_supportsDeferForeignKeys) {
                // Enforcement is restored on the old-version path whether the deletes succeeded or
                // not.
                _db.q("PRAGMA foreign_keys = TRUE");
            }
            // The returned result is closed at once, because only the checkpoint's side effect is
            // wanted.
            _db.a0("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.v0()) {
                // VACUUM runs only when v0() returns false.
                _db.q("VACUUM");
            }
        }
    }

    @Override
    public List<w0.b_2> getAutoMigrations(
            Map<Class<? extends w0.a_2>, w0.a_2> autoMigrationSpecs) {
        // No automatic migrations are declared, so the list is always empty.
        final List<w0.b_2> _autoMigrations = Arrays.asList(new w0.b_2[0]);
        return _autoMigrations;
    }

    @Override
    public Set<Class<? extends w0.a_2>> getRequiredAutoMigrationSpecs() {
        // An empty set means no auto-migration spec class has to be supplied.
        return new HashSet<Class<? extends w0.a_2>>();
    }

    @Override
    public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Each DAO maps to an empty list, so none of them needs a type converter.
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(ConfigurationDao.class, Collections.<Class<?>>emptyList());
        _typeConvertersMap.put(ModelApDao.class, Collections.<Class<?>>emptyList());
        _typeConvertersMap.put(ConfigurationStore.class, Collections.<Class<?>>emptyList());
        _typeConvertersMap.put(IndoorPoiDao.class, Collections.<Class<?>>emptyList());
        return _typeConvertersMap;
    }

    @Override
    public ConfigurationDao getConfigurationDao() {
        // This is double-checked locking. The fast path skips the lock once the field is set. The
        // second check inside the lock stops two threads from each building an instance.
        if (configurationDao != null) {
            return configurationDao;
        } else {
            synchronized(this) {
                if(configurationDao == null) {
                    // The same instance is returned on every later call from any thread.
                    configurationDao = new RealtimeDao(this);
                }
                return configurationDao;
            }
        }
    }

    @Override
    public ModelApDao getRealtimeDao() {
        if (realtimeDao != null) {
            return realtimeDao;
        } else {
            synchronized(this) {
                if(realtimeDao == null) {
                    // The instance is built at most once, under this database's lock.
                    realtimeDao = new ModelApDaoImpl(this);
                }
                return realtimeDao;
            }
        }
    }

    @Override
    public ConfigurationStore getPoiDao() {
        if (poiDao != null) {
            return poiDao;
        } else {
            synchronized(this) {
                if(poiDao == null) {
                    // Same lazy single-instance pattern as the other getters. This one is guarded
                    // by the same lock.
                    poiDao = new ConfigurationDaoImpl(this);
                }
                return poiDao;
            }
        }
    }

    @Override
    public IndoorPoiDao getPoiCategoryDao() {
        if (poiCategoryDao != null) {
            return poiCategoryDao;
        } else {
            synchronized(this) {
                if(poiCategoryDao == null) {
                    // Same lazy single-instance pattern. All four getters share this database's
                    // monitor, so their first builds run one at a time.
                    poiCategoryDao = new RoomIndoorPoiDao(this);
                }
                return poiCategoryDao;
            }
        }
    }
}
