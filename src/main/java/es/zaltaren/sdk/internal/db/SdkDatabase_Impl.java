/*
 * Defines the concrete SQLite schema behind SdkDatabase at version 7 and the objects that open,
 * check, clear and query it. createOpenHelper wraps a RoomOpenHelper delegate that builds the
 * tables on a fresh file, drops them for destructive migrations, turns on foreign keys at every
 * open and compares each table against the expected layout after creation or migration.
 * createInvalidationTracker lists the same seven tables so that writes through the DAOs notify
 * observers. clearAllTables empties every table in one transaction, and the four accessor methods
 * lazily create one DAO each, shared by all callers of this database object.
 */
package es.zaltaren.sdk.internal.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import es.zaltaren.sdk.internal.RealtimePositionDao;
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

public final class SdkDatabase_Impl extends SdkDatabase {
    /**
     * Cached DAO instance; volatile so that a thread reading it outside the lock in the accessor
     * sees a fully constructed object once another thread has assigned it.
     */
    public volatile RealtimePositionDao realtimeDao;

    /**
     * Cached by modelApsDao() with the same double-checked pattern as realtimeDao.
     */
    public volatile ModelApDao modelApsDao;

    /**
     * Cached by configurationStore(); holds a ConfigurationDaoImpl once first requested.
     */
    public volatile ConfigurationStore configurationStore;

    /**
     * Cached by indoorPoiDao(); holds a RoomIndoorPoiDao once first requested.
     */
    public volatile IndoorPoiDao indoorPoiDao;

    /**
     * Creates the seven tables and the index of version 7. createAllTables and the migrations in
     * SdkDatabase both run these.
     */
    static void createTables(SupportSQLiteDatabase db) {
        // Positions keyed by a text id; the seven columns from cartesianBearingDegrees through snr
        // may be NULL, and all others are NOT NULL. onValidateSchema expects exactly this
        // nullability.
        db.execSQL("CREATE TABLE IF NOT EXISTS `realtime` (`id` TEXT NOT NULL, `userEmail` TEXT NOT NULL, `sessionId` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `provider` TEXT NOT NULL, `deviceId` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `accuracy` REAL NOT NULL, `bearingDegrees` REAL NOT NULL, `bearingRadians` REAL NOT NULL, `quality` TEXT NOT NULL, `bearingQuality` TEXT NOT NULL, `cartesianBearingDegrees` REAL, `x` REAL, `y` REAL, `buildingId` TEXT, `floorId` TEXT, `closestBuildingId` TEXT, `snr` REAL, PRIMARY KEY(`id`))");
        // Composite key over (buildingId, type, id), so the same numeric id may repeat across
        // buildings or types, but a second row with all three equal violates the key.
        db.execSQL("CREATE TABLE IF NOT EXISTS `model_aps` (`buildingId` TEXT NOT NULL, `type` TEXT NOT NULL, `id` INTEGER NOT NULL, PRIMARY KEY(`buildingId`, `type`, `id`))");
        // Each found item belongs to one realtime row: deleting that position deletes its items
        // through ON DELETE CASCADE, but only on connections where foreign_keys is on, which
        // onOpen ensures.
        db.execSQL("CREATE TABLE IF NOT EXISTS `realtime_found_items` (`id` TEXT NOT NULL, `type` TEXT NOT NULL, `lat` REAL NOT NULL, `long` REAL NOT NULL, `x` REAL, `y` REAL, `realtimePositionId` TEXT NOT NULL, PRIMARY KEY(`id`, `type`, `realtimePositionId`), FOREIGN KEY(`realtimePositionId`) REFERENCES `realtime`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // One configuration row per organizationId; date is stored as TEXT, so any ordering on it
        // is textual.
        db.execSQL("CREATE TABLE IF NOT EXISTS `configuration` (`organizationId` TEXT NOT NULL, `date` TEXT NOT NULL, PRIMARY KEY(`organizationId`))");
        // Key order is configurationId then name, which is why onValidateSchema gives
        // configurationId key position 1 and name position 2 although name is declared first.
        // Changing an organizationId in configuration cascades to these rows, and deleting it
        // removes them.
        db.execSQL("CREATE TABLE IF NOT EXISTS `configuration_values` (`name` TEXT NOT NULL, `value` TEXT NOT NULL, `configurationId` TEXT NOT NULL, PRIMARY KEY(`configurationId`, `name`), FOREIGN KEY(`configurationId`) REFERENCES `configuration`(`organizationId`) ON UPDATE CASCADE ON DELETE CASCADE )");
        // The embedded position is flattened into position_* columns, all NOT NULL, and the row is
        // keyed by account plus POI identifier.
        db.execSQL("CREATE TABLE IF NOT EXISTS `indoor_pois` (`accountIdentifier` TEXT NOT NULL, `poiIdentifier` TEXT NOT NULL, `name` TEXT NOT NULL, `infoHtml` TEXT NOT NULL, `poiCategoryIdentifier` TEXT NOT NULL, `poiCategoryIdentifiers` TEXT NOT NULL, `customFields` TEXT NOT NULL, `position_buildingIdentifier` TEXT NOT NULL, `position_floorIdentifier` TEXT NOT NULL, `position_latitude` REAL NOT NULL, `position_longitude` REAL NOT NULL, `position_x` REAL NOT NULL, `position_y` REAL NOT NULL, PRIMARY KEY(`accountIdentifier`, `poiIdentifier`))");
        // Non-unique index that onValidateSchema expects with ascending order on
        // poiCategoryIdentifier; renaming it here requires the same change there.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_indoor_pois_poiCategoryIdentifier` ON `indoor_pois` (`poiCategoryIdentifier`)");
        // Icon URL and Base64 columns may be NULL; isPublic is an INTEGER, so a boolean is stored
        // as a number.
        db.execSQL("CREATE TABLE IF NOT EXISTS `poi_categories` (`accountIdentifier` TEXT NOT NULL, `poiCategoryIdentifier` TEXT NOT NULL, `code` TEXT NOT NULL, `name` TEXT NOT NULL, `unselectedIconUrl` TEXT, `selectedIconUrl` TEXT, `unselectedIconBase64` TEXT, `selectedIconBase64` TEXT, `isPublic` INTEGER NOT NULL, `customFields` TEXT NOT NULL, PRIMARY KEY(`accountIdentifier`, `poiCategoryIdentifier`))");
    }

    /** Drops the seven tables; dropAllTables and the migrations in SdkDatabase both run these. */
    static void dropTables(SupportSQLiteDatabase db) {
        // IF EXISTS lets this run on a database where some of the tables were never created.
        db.execSQL("DROP TABLE IF EXISTS `realtime`");
        db.execSQL("DROP TABLE IF EXISTS `model_aps`");
        db.execSQL("DROP TABLE IF EXISTS `realtime_found_items`");
        db.execSQL("DROP TABLE IF EXISTS `configuration`");
        db.execSQL("DROP TABLE IF EXISTS `configuration_values`");
        db.execSQL("DROP TABLE IF EXISTS `indoor_pois`");
        db.execSQL("DROP TABLE IF EXISTS `poi_categories`");
    }

    /**
     * Builds the SQLite open helper for the configured file, with a delegate at schema version 7
     * whose callbacks create, migrate, validate and open the database.
     */
    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The two strings after the delegate are the identity hash and the legacy hash. The
        // identity hash must equal the value stored into room_master_table below, or opening an
        // existing file fails the identity check.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(7) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // Runs only for a new database file; the master table is written afterwards so
                // that it records the schema just created.
                createTables(db);
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE on the fixed id 42 keeps a single row, so creating again
                // overwrites the stored hash instead of adding a second one.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f4f3b5714b794e826f1e564c54d8117f')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                dropTables(db);
                // Registered callbacks get onDestructiveMigration only after every table has been
                // dropped, in list order. A null list means none are registered.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                // Callbacks run after the tables exist, in list order; a null list skips them.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // Stored before the tracker is initialised, because the tracker and later
                // transactions work through this reference.
                mDatabase = db;
                // SQLite starts each connection with foreign keys off, so without this the
                // cascades on realtime_found_items and configuration_values would never fire.
                db.execSQL("PRAGMA foreign_keys = ON");
                // Sets up change tracking on this connection before any callback can issue queries
                // that observers depend on.
                internalInitInvalidationTracker(db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
                // Runs before any migration step, removing triggers that the library installs for
                // full-text tables so that migrations can alter tables freely.
                DBUtil.dropFtsSyncTriggers(db);
            }

            // Nothing needs to run after migrations for this schema.
            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Checks each table in turn and returns on the first mismatch, so later tables go
                // unchecked once one fails. A false result makes the open helper reject the
                // database and include the message text in its error.
                final HashMap<String, TableInfo.Column> _columnsRealtime = new HashMap<String, TableInfo.Column>(20);
                // Arguments are name, declared type, NOT NULL flag, 1-based primary key position
                // (0 when the column is not in the key), default value and origin. Here id is NOT
                // NULL and is the only key column, so its position is 1.
                _columnsRealtime.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
                _columnsRealtime.put("userEmail", new TableInfo.Column("userEmail", "TEXT", true, 0, null, 1));
                _columnsRealtime.put("sessionId", new TableInfo.Column("sessionId", "INTEGER", true, 0, null, 1));
                _columnsRealtime.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
                _columnsRealtime.put("provider", new TableInfo.Column("provider", "TEXT", true, 0, null, 1));
                _columnsRealtime.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, 1));
                _columnsRealtime.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, 1));
                _columnsRealtime.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, 1));
                _columnsRealtime.put("accuracy", new TableInfo.Column("accuracy", "REAL", true, 0, null, 1));
                _columnsRealtime.put("bearingDegrees", new TableInfo.Column("bearingDegrees", "REAL", true, 0, null, 1));
                _columnsRealtime.put("bearingRadians", new TableInfo.Column("bearingRadians", "REAL", true, 0, null, 1));
                _columnsRealtime.put("quality", new TableInfo.Column("quality", "TEXT", true, 0, null, 1));
                _columnsRealtime.put("bearingQuality", new TableInfo.Column("bearingQuality", "TEXT", true, 0, null, 1));
                _columnsRealtime.put("cartesianBearingDegrees", new TableInfo.Column("cartesianBearingDegrees", "REAL", false, 0, null, 1));
                _columnsRealtime.put("x", new TableInfo.Column("x", "REAL", false, 0, null, 1));
                _columnsRealtime.put("y", new TableInfo.Column("y", "REAL", false, 0, null, 1));
                _columnsRealtime.put("buildingId", new TableInfo.Column("buildingId", "TEXT", false, 0, null, 1));
                _columnsRealtime.put("floorId", new TableInfo.Column("floorId", "TEXT", false, 0, null, 1));
                _columnsRealtime.put("closestBuildingId", new TableInfo.Column("closestBuildingId", "TEXT", false, 0, null, 1));
                _columnsRealtime.put("snr", new TableInfo.Column("snr", "REAL", false, 0, null, 1));
                // No foreign keys or indices are expected on realtime; an empty set must match
                // what the file reports.
                final HashSet<TableInfo.ForeignKey> _foreignKeysRealtime = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesRealtime = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoRealtime = new TableInfo("realtime", _columnsRealtime, _foreignKeysRealtime, _indicesRealtime);
                final TableInfo _existingRealtime = TableInfo.read(db, "realtime");
                // Example: if an installed file had snr declared NOT NULL, TableInfo.read would
                // report that column as not nullable, equality would fail and the message would
                // show both layouts.
                if (! _infoRealtime.equals(_existingRealtime)) {
                    return new RoomOpenHelper.ValidationResult(false, "realtime(es.zaltaren.sdk.internal.db.RealtimePosition).\n"
                            + " Expected:\n" + _infoRealtime + "\n"
                            + " Found:\n" + _existingRealtime);
                }
                // All three columns form the key, in positions 1, 2 and 3, following PRIMARY
                // KEY(buildingId, type, id).
                final HashMap<String, TableInfo.Column> _columnsModelAps = new HashMap<String, TableInfo.Column>(3);
                _columnsModelAps.put("buildingId", new TableInfo.Column("buildingId", "TEXT", true, 1, null, 1));
                _columnsModelAps.put("type", new TableInfo.Column("type", "TEXT", true, 2, null, 1));
                _columnsModelAps.put("id", new TableInfo.Column("id", "INTEGER", true, 3, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysModelAps = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesModelAps = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoModelAps = new TableInfo("model_aps", _columnsModelAps, _foreignKeysModelAps, _indicesModelAps);
                final TableInfo _existingModelAps = TableInfo.read(db, "model_aps");
                if (! _infoModelAps.equals(_existingModelAps)) {
                    return new RoomOpenHelper.ValidationResult(false, "model_aps(es.zaltaren.sdk.internal.db.ModelAp).\n"
                            + " Expected:\n" + _infoModelAps + "\n"
                            + " Found:\n" + _existingModelAps);
                }
                // id and type take key positions 1 and 2, and realtimePositionId takes position 3
                // even though it is the last column declared.
                final HashMap<String, TableInfo.Column> _columnsRealtimeFoundItems = new HashMap<String, TableInfo.Column>(7);
                _columnsRealtimeFoundItems.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
                _columnsRealtimeFoundItems.put("type", new TableInfo.Column("type", "TEXT", true, 2, null, 1));
                _columnsRealtimeFoundItems.put("lat", new TableInfo.Column("lat", "REAL", true, 0, null, 1));
                _columnsRealtimeFoundItems.put("long", new TableInfo.Column("long", "REAL", true, 0, null, 1));
                _columnsRealtimeFoundItems.put("x", new TableInfo.Column("x", "REAL", false, 0, null, 1));
                _columnsRealtimeFoundItems.put("y", new TableInfo.Column("y", "REAL", false, 0, null, 1));
                _columnsRealtimeFoundItems.put("realtimePositionId", new TableInfo.Column("realtimePositionId", "TEXT", true, 3, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysRealtimeFoundItems = new HashSet<TableInfo.ForeignKey>(1);
                // ForeignKey arguments are referenced table, on-delete action, on-update action,
                // local columns and referenced columns; this matches ON DELETE CASCADE ON UPDATE
                // NO ACTION in the CREATE statement.
                _foreignKeysRealtimeFoundItems.add(new TableInfo.ForeignKey("realtime", "CASCADE", "NO ACTION", Arrays.asList("realtimePositionId"), Arrays.asList("id")));
                final HashSet<TableInfo.Index> _indicesRealtimeFoundItems = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoRealtimeFoundItems = new TableInfo("realtime_found_items", _columnsRealtimeFoundItems, _foreignKeysRealtimeFoundItems, _indicesRealtimeFoundItems);
                final TableInfo _existingRealtimeFoundItems = TableInfo.read(db, "realtime_found_items");
                if (! _infoRealtimeFoundItems.equals(_existingRealtimeFoundItems)) {
                    return new RoomOpenHelper.ValidationResult(false, "realtime_found_items(es.zaltaren.sdk.internal.db.RealtimeFoundItem).\n"
                            + " Expected:\n" + _infoRealtimeFoundItems + "\n"
                            + " Found:\n" + _existingRealtimeFoundItems);
                }
                final HashMap<String, TableInfo.Column> _columnsConfiguration = new HashMap<String, TableInfo.Column>(2);
                _columnsConfiguration.put("organizationId", new TableInfo.Column("organizationId", "TEXT", true, 1, null, 1));
                _columnsConfiguration.put("date", new TableInfo.Column("date", "TEXT", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysConfiguration = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesConfiguration = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoConfiguration = new TableInfo("configuration", _columnsConfiguration, _foreignKeysConfiguration, _indicesConfiguration);
                final TableInfo _existingConfiguration = TableInfo.read(db, "configuration");
                if (! _infoConfiguration.equals(_existingConfiguration)) {
                    return new RoomOpenHelper.ValidationResult(false, "configuration(es.zaltaren.sdk.internal.db.RemoteConfiguration).\n"
                            + " Expected:\n" + _infoConfiguration + "\n"
                            + " Found:\n" + _existingConfiguration);
                }
                // configurationId comes first in the key and name second, so their positions are 1
                // and 2, not their declaration order.
                final HashMap<String, TableInfo.Column> _columnsConfigurationValues = new HashMap<String, TableInfo.Column>(3);
                _columnsConfigurationValues.put("name", new TableInfo.Column("name", "TEXT", true, 2, null, 1));
                _columnsConfigurationValues.put("value", new TableInfo.Column("value", "TEXT", true, 0, null, 1));
                _columnsConfigurationValues.put("configurationId", new TableInfo.Column("configurationId", "TEXT", true, 1, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysConfigurationValues = new HashSet<TableInfo.ForeignKey>(1);
                // Both actions are CASCADE here, matching ON UPDATE CASCADE ON DELETE CASCADE in
                // the CREATE statement.
                _foreignKeysConfigurationValues.add(new TableInfo.ForeignKey("configuration", "CASCADE", "CASCADE", Arrays.asList("configurationId"), Arrays.asList("organizationId")));
                final HashSet<TableInfo.Index> _indicesConfigurationValues = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoConfigurationValues = new TableInfo("configuration_values", _columnsConfigurationValues, _foreignKeysConfigurationValues, _indicesConfigurationValues);
                final TableInfo _existingConfigurationValues = TableInfo.read(db, "configuration_values");
                if (! _infoConfigurationValues.equals(_existingConfigurationValues)) {
                    return new RoomOpenHelper.ValidationResult(false, "configuration_values(es.zaltaren.sdk.internal.db.RemoteConfigurationValue).\n"
                            + " Expected:\n" + _infoConfigurationValues + "\n"
                            + " Found:\n" + _existingConfigurationValues);
                }
                // The thirteen columns include the flattened position_* fields, all NOT NULL.
                final HashMap<String, TableInfo.Column> _columnsIndoorPois = new HashMap<String, TableInfo.Column>(13);
                _columnsIndoorPois.put("accountIdentifier", new TableInfo.Column("accountIdentifier", "TEXT", true, 1, null, 1));
                _columnsIndoorPois.put("poiIdentifier", new TableInfo.Column("poiIdentifier", "TEXT", true, 2, null, 1));
                _columnsIndoorPois.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                _columnsIndoorPois.put("infoHtml", new TableInfo.Column("infoHtml", "TEXT", true, 0, null, 1));
                _columnsIndoorPois.put("poiCategoryIdentifier", new TableInfo.Column("poiCategoryIdentifier", "TEXT", true, 0, null, 1));
                _columnsIndoorPois.put("poiCategoryIdentifiers", new TableInfo.Column("poiCategoryIdentifiers", "TEXT", true, 0, null, 1));
                _columnsIndoorPois.put("customFields", new TableInfo.Column("customFields", "TEXT", true, 0, null, 1));
                _columnsIndoorPois.put("position_buildingIdentifier", new TableInfo.Column("position_buildingIdentifier", "TEXT", true, 0, null, 1));
                _columnsIndoorPois.put("position_floorIdentifier", new TableInfo.Column("position_floorIdentifier", "TEXT", true, 0, null, 1));
                _columnsIndoorPois.put("position_latitude", new TableInfo.Column("position_latitude", "REAL", true, 0, null, 1));
                _columnsIndoorPois.put("position_longitude", new TableInfo.Column("position_longitude", "REAL", true, 0, null, 1));
                _columnsIndoorPois.put("position_x", new TableInfo.Column("position_x", "REAL", true, 0, null, 1));
                _columnsIndoorPois.put("position_y", new TableInfo.Column("position_y", "REAL", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysIndoorPois = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesIndoorPois = new HashSet<TableInfo.Index>(1);
                // Index arguments are name, unique flag, columns and sort orders; one ASC entry
                // per column listed.
                _indicesIndoorPois.add(new TableInfo.Index("index_indoor_pois_poiCategoryIdentifier", false, Arrays.asList("poiCategoryIdentifier"), Arrays.asList("ASC")));
                final TableInfo _infoIndoorPois = new TableInfo("indoor_pois", _columnsIndoorPois, _foreignKeysIndoorPois, _indicesIndoorPois);
                final TableInfo _existingIndoorPois = TableInfo.read(db, "indoor_pois");
                if (! _infoIndoorPois.equals(_existingIndoorPois)) {
                    return new RoomOpenHelper.ValidationResult(false, "indoor_pois(es.zaltaren.sdk.communication.internal.room.RoomPoi).\n"
                            + " Expected:\n" + _infoIndoorPois + "\n"
                            + " Found:\n" + _existingIndoorPois);
                }
                // Four icon columns are nullable; every other column is NOT NULL.
                final HashMap<String, TableInfo.Column> _columnsPoiCategories = new HashMap<String, TableInfo.Column>(10);
                _columnsPoiCategories.put("accountIdentifier", new TableInfo.Column("accountIdentifier", "TEXT", true, 1, null, 1));
                _columnsPoiCategories.put("poiCategoryIdentifier", new TableInfo.Column("poiCategoryIdentifier", "TEXT", true, 2, null, 1));
                _columnsPoiCategories.put("code", new TableInfo.Column("code", "TEXT", true, 0, null, 1));
                _columnsPoiCategories.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                _columnsPoiCategories.put("unselectedIconUrl", new TableInfo.Column("unselectedIconUrl", "TEXT", false, 0, null, 1));
                _columnsPoiCategories.put("selectedIconUrl", new TableInfo.Column("selectedIconUrl", "TEXT", false, 0, null, 1));
                _columnsPoiCategories.put("unselectedIconBase64", new TableInfo.Column("unselectedIconBase64", "TEXT", false, 0, null, 1));
                _columnsPoiCategories.put("selectedIconBase64", new TableInfo.Column("selectedIconBase64", "TEXT", false, 0, null, 1));
                // Declared INTEGER to match the CREATE statement; a declared type of BOOLEAN would
                // not compare equal.
                _columnsPoiCategories.put("isPublic", new TableInfo.Column("isPublic", "INTEGER", true, 0, null, 1));
                _columnsPoiCategories.put("customFields", new TableInfo.Column("customFields", "TEXT", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysPoiCategories = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesPoiCategories = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoPoiCategories = new TableInfo("poi_categories", _columnsPoiCategories, _foreignKeysPoiCategories, _indicesPoiCategories);
                final TableInfo _existingPoiCategories = TableInfo.read(db, "poi_categories");
                if (! _infoPoiCategories.equals(_existingPoiCategories)) {
                    return new RoomOpenHelper.ValidationResult(false, "poi_categories(es.zaltaren.sdk.communication.internal.room.RoomPoiCategory).\n"
                            + " Expected:\n" + _infoPoiCategories + "\n"
                            + " Found:\n" + _existingPoiCategories);
                }
                // Reached only when all seven tables matched.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "f4f3b5714b794e826f1e564c54d8117f", "26ac5370c26076583a782670c93765fd");
        // A null configuration name is passed through as-is, which the support helper treats as an
        // in-memory database.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        // The factory from the configuration decides the concrete SQLite implementation; this
        // class only supplies name, context and callback.
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        // Both maps are empty because the schema has no full-text shadow tables and no views.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Table names must match the CREATE statements exactly; a table missing here would not
        // notify observers after writes.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "realtime", "model_aps", "realtime_found_items", "configuration", "configuration_values", "indoor_pois", "poi_categories");
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread unless the database was configured to allow it,
        // because deleting and vacuuming can block.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        // From API 21 (LOLLIPOP) constraint checks are deferred inside the transaction; older
        // versions turn foreign keys off instead.
        final boolean _supportsDeferForeignKeys = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
        try {
            if (!_supportsDeferForeignKeys) {
                // Must run before the transaction starts, because SQLite ignores changes to
                // foreign_keys while a transaction is open.
                _db.execSQL("PRAGMA foreign_keys = FALSE");
            }
            super.beginTransaction();
            if (_supportsDeferForeignKeys) {
                // Postpones foreign key checks to commit time, so deleting parent tables before
                // their children cannot fail halfway; SQLite resets this setting when the
                // transaction ends.
                _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
            }
            // realtime is cleared before realtime_found_items and configuration before
            // configuration_values. With foreign keys on, the parent deletes cascade to the child
            // rows first, and the later child deletes then find fewer or no rows.
            _db.execSQL("DELETE FROM `realtime`");
            _db.execSQL("DELETE FROM `model_aps`");
            _db.execSQL("DELETE FROM `realtime_found_items`");
            _db.execSQL("DELETE FROM `configuration`");
            _db.execSQL("DELETE FROM `configuration_values`");
            _db.execSQL("DELETE FROM `indoor_pois`");
            _db.execSQL("DELETE FROM `poi_categories`");
            // Without this, endTransaction below rolls back every delete.
            super.setTransactionSuccessful();
        } finally {
            // Runs even when a delete throws, so the transaction is always closed and, on older
            // versions, foreign keys are turned back on.
            super.endTransaction();
            if (!_supportsDeferForeignKeys) {
                _db.execSQL("PRAGMA foreign_keys = TRUE");
            }
            // Copies the write-ahead log into the main file so the emptied state is persisted; the
            // cursor is closed at once because no rows are read.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped when this call sits inside
            // an outer transaction that is still open.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public List<Migration> getAutoMigrations(
            Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        // No automatic migrations exist, so the list is empty whatever specs are passed in.
        final List<Migration> _autoMigrations = Arrays.asList(new Migration[0]);
        return _autoMigrations;
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // Empty because no automatic migration needs a spec class.
        return new HashSet<Class<? extends AutoMigrationSpec>>();
    }

    @Override
    public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // Each DAO maps to an empty list, meaning none of the four requires a type converter
        // supplied at build time.
        _typeConvertersMap.put(RealtimePositionDao.class, Collections.<Class<?>>emptyList());
        _typeConvertersMap.put(ModelApDao.class, Collections.<Class<?>>emptyList());
        _typeConvertersMap.put(ConfigurationStore.class, Collections.<Class<?>>emptyList());
        _typeConvertersMap.put(IndoorPoiDao.class, Collections.<Class<?>>emptyList());
        return _typeConvertersMap;
    }

    @Override
    public RealtimePositionDao realtimeDao() {
        // Fast path: once the field is set, calls return it without taking the lock.
        if (realtimeDao != null) {
            return realtimeDao;
        } else {
            // The lock is this database object, which is shared with the other three accessors, so
            // concurrent first calls for different DAOs wait on each other.
            synchronized(this) {
                // Checked again under the lock so that two threads racing past the first check
                // create only one RealtimeDao.
                if(realtimeDao == null) {
                    realtimeDao = new RealtimeDao(this);
                }
                return realtimeDao;
            }
        }
    }

    @Override
    public ModelApDao modelApsDao() {
        // Same double-checked pattern as realtimeDao(); ModelApDaoImpl is created at most once per
        // database object.
        if (modelApsDao != null) {
            return modelApsDao;
        } else {
            synchronized(this) {
                if(modelApsDao == null) {
                    modelApsDao = new ModelApDaoImpl(this);
                }
                return modelApsDao;
            }
        }
    }

    @Override
    public ConfigurationStore configurationStore() {
        // Same pattern; configurationStore() returns a ConfigurationDaoImpl shared by all callers.
        if (configurationStore != null) {
            return configurationStore;
        } else {
            synchronized(this) {
                if(configurationStore == null) {
                    configurationStore = new ConfigurationDaoImpl(this);
                }
                return configurationStore;
            }
        }
    }

    @Override
    public IndoorPoiDao indoorPoiDao() {
        // Same pattern; the first call creates a RoomIndoorPoiDao over this database, and later
        // calls reuse it.
        if (indoorPoiDao != null) {
            return indoorPoiDao;
        } else {
            synchronized(this) {
                if(indoorPoiDao == null) {
                    indoorPoiDao = new RoomIndoorPoiDao(this);
                }
                return indoorPoiDao;
            }
        }
    }
}
