/*
 * Stores and reads realtime position records and the items found at each position in a SQLite
 * database through Room. Writes go through three reusable adapters: two insert-or-replace
 * inserters and a delete-by-id deleter. Reads run their own queries inside a transaction. The two
 * session reads build a PositionState per `realtime` row, joining the row's found items by
 * `realtimePositionId` through a shared helper that queries `realtime_found_items` in chunks. The
 * position record's indoor and outdoor parts are flattened into nullable columns on write, and
 * rebuilt on read by checking whether those columns are all NULL.
 */
package es.zaltaren.sdk.internal

import android.database.Cursor
import androidx.collection.ArrayMap
import androidx.room.EntityDeletionOrUpdateAdapter
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.SharedSQLiteStatement
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.newStringBuilder
import androidx.room.util.query
import androidx.sqlite.db.SupportSQLiteStatement

/**
 * Every public operation opens and ends its own transaction on `db`, so a batch insert or delete
 * is applied all at once or not at all, and a read sees positions and their found items from one
 * consistent state.
 */
internal class RealtimeDao(val db: RoomDatabase) : RealtimePositionDao {

    /**
     * Insertion adapter for `realtime` rows; Room compiles its statement once and reuses it for
     * every row passed to `insert`.
     */
    val positionInserter =
        object : EntityInsertionAdapter<RealtimePosition>(db) {
            // INSERT OR REPLACE means a row that conflicts with an existing one on a key or unique
            // constraint replaces it rather than failing, so re-inserting the same position
            // overwrites it.
            override fun createQuery(): String =
                "INSERT OR REPLACE INTO `realtime` (`id`,`userEmail`,`sessionId`,`timestamp`,`provider`,`deviceId`,`latitude`,`longitude`,`accuracy`,`bearingDegrees`,`bearingRadians`,`quality`,`bearingQuality`,`cartesianBearingDegrees`,`x`,`y`,`buildingId`,`floorId`,`closestBuildingId`,`snr`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

            // Bind indices are 1-based and must follow the column order in the INSERT list above:
            // 1 is `id`, 20 is `snr`. Adding or reordering a column needs both lists changed
            // together.
            override fun bind(statement: SupportSQLiteStatement, value: RealtimePosition) {
                // Nullable strings are bound as SQL NULL explicitly, because the statement is
                // reused and bindString does not accept null.
                if (value.id == null) {
                    statement.bindNull(1)
                } else {
                    statement.bindString(1, value.id)
                }
                if (value.userEmail == null) {
                    statement.bindNull(2)
                } else {
                    statement.bindString(2, value.userEmail)
                }
                // sessionId and timestamp are primitive longs, so they are always bound and never
                // NULL.
                statement.bindLong(3, value.sessionId)
                statement.bindLong(4, value.timestamp)
                if (value.provider == null) {
                    statement.bindNull(5)
                } else {
                    statement.bindString(5, value.provider)
                }
                if (value.deviceId == null) {
                    statement.bindNull(6)
                } else {
                    statement.bindString(6, value.deviceId)
                }
                // Latitude, longitude, accuracy and both bearings are plain doubles and are always
                // written.
                statement.bindDouble(7, value.latitude)
                statement.bindDouble(8, value.longitude)
                statement.bindDouble(9, value.accuracy)
                statement.bindDouble(10, value.bearingDegrees)
                statement.bindDouble(11, value.bearingRadians)
                if (value.quality == null) {
                    statement.bindNull(12)
                } else {
                    statement.bindString(12, value.quality)
                }
                if (value.bearingQuality == null) {
                    statement.bindNull(13)
                } else {
                    statement.bindString(13, value.bearingQuality)
                }

                // The optional indoor part is flattened into columns 14 to 18; the local copy lets
                // the null check and the reads use the same reference.
                val indoor = value.indoor
                if (indoor != null) {
                    statement.bindDouble(14, indoor.cartesianBearingDegrees)
                    statement.bindDouble(15, indoor.x)
                    statement.bindDouble(16, indoor.y)
                    if (indoor.buildingId == null) {
                        statement.bindNull(17)
                    } else {
                        statement.bindString(17, indoor.buildingId)
                    }
                    if (indoor.floorId == null) {
                        statement.bindNull(18)
                    } else {
                        statement.bindString(18, indoor.floorId)
                    }
                } else {
                    // Without an indoor part all five indoor columns are NULL; the read paths
                    // treat exactly that all-NULL pattern as "no indoor part".
                    statement.bindNull(14)
                    statement.bindNull(15)
                    statement.bindNull(16)
                    statement.bindNull(17)
                    statement.bindNull(18)
                }

                // The optional outdoor part fills columns 19 and 20 the same way.
                val outdoor: RealtimePositionOutdoor? = value.outdoor
                if (outdoor != null) {
                    if (outdoor.closestBuildingId == null) {
                        statement.bindNull(19)
                    } else {
                        statement.bindString(19, outdoor.closestBuildingId)
                    }
                    // snr is a Float, widened to double for binding; for example 12.5f is stored
                    // as 12.5 and read back with getFloat.
                    statement.bindDouble(20, outdoor.snr.toDouble())
                } else {
                    // Both outdoor columns NULL is what the readers use to rebuild a null outdoor
                    // part.
                    statement.bindNull(19)
                    statement.bindNull(20)
                }
            }
        }


    /**
     * Insertion adapter for `realtime_found_items`; each item points at its position through
     * `realtimePositionId`.
     */
    val foundItemInserter =
        object : EntityInsertionAdapter<RealtimeFoundItem>(db) {
            override fun createQuery(): String =
                "INSERT OR REPLACE INTO `realtime_found_items` (`id`,`type`,`lat`,`long`,`x`,`y`,`realtimePositionId`) VALUES (?,?,?,?,?,?,?)"

            // Indices follow the INSERT column list: `lat` and `long` receive the latitude and
            // longitude properties, and `x` and `y` receive positionX and positionY.
            override fun bind(statement: SupportSQLiteStatement, value: RealtimeFoundItem) {
                if (value.id == null) {
                    statement.bindNull(1)
                } else {
                    statement.bindString(1, value.id)
                }
                if (value.type == null) {
                    statement.bindNull(2)
                } else {
                    statement.bindString(2, value.type)
                }
                // Latitude and longitude are non-null doubles and are always bound.
                statement.bindDouble(3, value.latitude)
                statement.bindDouble(4, value.longitude)
                // positionX and positionY are nullable; each is copied to a local so the null
                // check and the bind see the same value.
                val positionX = value.positionX
                if (positionX == null) {
                    statement.bindNull(5)
                } else {
                    statement.bindDouble(5, positionX)
                }
                val positionY = value.positionY
                if (positionY == null) {
                    statement.bindNull(6)
                } else {
                    statement.bindDouble(6, positionY)
                }
                // This link column is what __fetchRelationshipRealtimeFoundItem matches against
                // position ids when loading found items.
                if (value.realtimePositionId == null) {
                    statement.bindNull(7)
                } else {
                    statement.bindString(7, value.realtimePositionId)
                }
            }
        }

    /**
     * Deletes `realtime` rows by id only; the other fields of the passed positions are ignored.
     */
    val positionDeleter =
        object : EntityDeletionOrUpdateAdapter<RealtimePosition>(db) {
            override fun createQuery(): String = "DELETE FROM `realtime` WHERE `id` = ?"
            // A position with a null id binds NULL, and `id = NULL` matches no row in SQL, so
            // nothing is deleted for it.
            override fun bind(statement: SupportSQLiteStatement, value: RealtimePosition) {
                if (value.id == null) {
                    statement.bindNull(1)
                } else {
                    statement.bindString(1, value.id)
                }
            }
        }

    /**
     * Shared statement that removes every row from `realtime`; Room compiles it on first acquire
     * and reuses it afterwards.
     */
    private val __preparedStmtOfCleanAll =
        object : SharedSQLiteStatement(db) {
            override fun createQuery(): String {
                val _query = "DELETE FROM realtime"
                return _query
            }
        }
    /**
     * Shared statement that removes every row from `realtime_found_items`.
     */
    private val __preparedStmtOfCleanAllPois =
        object : SharedSQLiteStatement(db) {
            override fun createQuery(): String {
                val _query = "DELETE FROM realtime_found_items"
                return _query
            }
        }

    /**
     * Returns each distinct session id in `realtime`, largest first; a NULL column value becomes a
     * null entry in the list.
     */
    override fun getSessionIds(): List<Long?> {
        // DESC ordering puts the largest session id first, e.g. stored ids 3, 7, 7, 5 give [7, 5,
        // 3].
        val _sql: String = "SELECT DISTINCT sessionId FROM realtime ORDER BY sessionId DESC"
        // RoomSQLiteQuery objects come from a shared pool; the release in the finally block below
        // returns this one, so it must not be used after that.
        val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
        // Room's guard against calling this blocking method from inside a suspending transaction.
        db.assertNotSuspendingTransaction()
        // The read runs inside a transaction; endTransaction in the outer finally runs even when
        // the query throws.
        db.beginTransaction()
        try {
            val _cursor: Cursor = query(db, _statement, false, null)
            try {
                // Cursor.count presizes the list to the number of rows.
                val _result: MutableList<Long?> = ArrayList(_cursor.count)
                while (_cursor.moveToNext()) {
                    val _item: Long?
                    if (_cursor.isNull(0)) {
                        // isNull is checked first because getLong would return 0 for a NULL value
                        // instead of null.
                        _item = null
                    } else {
                        _item = _cursor.getLong(0)
                    }
                    _result.add(_item)
                }
                // Marking success before returning lets endTransaction commit rather than roll
                // back.
                db.setTransactionSuccessful()
                return _result
            } finally {
                // The cursor is closed and the pooled statement released before the transaction
                // ends, on success and on failure alike.
                _cursor.close()
                _statement.release()
            }
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns the newest positions of one user's session together with the found items of each,
     * newest first.
     */
    override fun getRealtimeBySession(
        userEmail: String?,
        sessionId: Long
    ): List<PositionState> {
        // LIMIT 300 keeps only the 300 most recent rows; older ones are reached through
        // getRealtimeBySessionBefore.
        val _sql: String = "SELECT * FROM realtime WHERE userEmail = ? AND sessionId = ? order by timestamp DESC LIMIT 300"
        val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 2)
        // A null userEmail binds NULL, and `userEmail = NULL` is never true in SQL, so such a call
        // returns an empty list.
        if (userEmail == null) {
            _statement.bindNull(1)
        } else {
            _statement.bindString(1, userEmail)
        }
        _statement.bindLong(2, sessionId)
        db.assertNotSuspendingTransaction()
        db.beginTransaction()
        try {
            // The found-item lookup later issues more queries on the same transaction, so every
            // piece of the result comes from one database state.
            val _cursor: Cursor = query(db, _statement, true, null)
            try {
                // Column indices are resolved once by name before the loops; getColumnIndexOrThrow
                // throws if a column is missing from the table.
                val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
                val _cursorIndexOfUserEmail: Int = getColumnIndexOrThrow(_cursor, "userEmail")
                val _cursorIndexOfSessionId: Int = getColumnIndexOrThrow(_cursor, "sessionId")
                val _cursorIndexOfTimestamp: Int = getColumnIndexOrThrow(_cursor, "timestamp")
                val _cursorIndexOfProvider: Int = getColumnIndexOrThrow(_cursor, "provider")
                val _cursorIndexOfDeviceId: Int = getColumnIndexOrThrow(_cursor, "deviceId")
                val _cursorIndexOfLatitude: Int = getColumnIndexOrThrow(_cursor, "latitude")
                val _cursorIndexOfLongitude: Int = getColumnIndexOrThrow(_cursor, "longitude")
                val _cursorIndexOfAccuracy: Int = getColumnIndexOrThrow(_cursor, "accuracy")
                val _cursorIndexOfBearingDegrees: Int = getColumnIndexOrThrow(_cursor, "bearingDegrees")
                val _cursorIndexOfBearingRadians: Int = getColumnIndexOrThrow(_cursor, "bearingRadians")
                val _cursorIndexOfQuality: Int = getColumnIndexOrThrow(_cursor, "quality")
                val _cursorIndexOfBearingQuality: Int = getColumnIndexOrThrow(_cursor, "bearingQuality")
                val _cursorIndexOfCartesianBearingDegrees: Int = getColumnIndexOrThrow(_cursor, "cartesianBearingDegrees")
                val _cursorIndexOfX: Int = getColumnIndexOrThrow(_cursor, "x")
                val _cursorIndexOfY: Int = getColumnIndexOrThrow(_cursor, "y")
                val _cursorIndexOfBuildingId: Int = getColumnIndexOrThrow(_cursor, "buildingId")
                val _cursorIndexOfFloorId: Int = getColumnIndexOrThrow(_cursor, "floorId")
                val _cursorIndexOfClosestBuildingId: Int = getColumnIndexOrThrow(_cursor, "closestBuildingId")
                val _cursorIndexOfSnr: Int = getColumnIndexOrThrow(_cursor, "snr")
                // Maps each position id to the list its found items will be collected into;
                // ArrayMap keeps the keys index-addressable for the chunking helper.
                val _collectionFoundItems: ArrayMap<String?, ArrayList<RealtimeFoundItem>> = ArrayMap<String?, ArrayList<RealtimeFoundItem>>()
                // First pass over the cursor only gathers the position ids of the page.
                while (_cursor.moveToNext()) {
                    val _tmpKey: String? = _cursor.getString(_cursorIndexOfId)
                    // The check avoids replacing an existing list if the same id shows up twice.
                    if (_collectionFoundItems.get(_tmpKey) == null) {
                        _collectionFoundItems.put(_tmpKey, ArrayList<RealtimeFoundItem>())
                    }
                }
                // Rewinds to before the first row so the second pass's moveToNext starts again at
                // row 0.
                _cursor.moveToPosition(-1)
                // Fills every list in the map with the matching found items in one or more extra
                // queries.
                __fetchRelationshipRealtimeFoundItem(_collectionFoundItems)
                // Second pass builds one PositionState per row, in the same timestamp-descending
                // order.
                val _result: MutableList<PositionState> = ArrayList(_cursor.count)
                while (_cursor.moveToNext()) {
                    // A position is treated as absent only when every one of its twenty columns is
                    // NULL; any non-null column leads to building a full record.
                    val _tmpRealtimePosition: RealtimePosition?
                    val _cursorGetNullReplacement = ((_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfUserEmail)) && _cursor.isNull(_cursorIndexOfSessionId)) && _cursor.isNull(_cursorIndexOfTimestamp) && _cursor.isNull(_cursorIndexOfProvider) && _cursor.isNull(_cursorIndexOfDeviceId)
                            && _cursor.isNull(_cursorIndexOfLatitude)
                            && _cursor.isNull(_cursorIndexOfLongitude)
                            && _cursor.isNull(_cursorIndexOfAccuracy)
                            && _cursor.isNull(_cursorIndexOfBearingDegrees)
                            && (_cursor.isNull(_cursorIndexOfBearingRadians))
                    if (
                            _cursorGetNullReplacement
                            && (_cursor.isNull(_cursorIndexOfQuality)
                                    && (_cursor.isNull(_cursorIndexOfBearingQuality)
                                            && (_cursor.isNull(_cursorIndexOfCartesianBearingDegrees)
                                                    && (_cursor.isNull(_cursorIndexOfX)
                                                            && (_cursor.isNull(_cursorIndexOfY)
                                                                    && (_cursor.isNull(_cursorIndexOfBuildingId) && (_cursor.isNull(_cursorIndexOfFloorId) && (_cursor.isNull(_cursorIndexOfClosestBuildingId) && _cursor.isNull(_cursorIndexOfSnr)))))))))
                    ) {
                        // With no position record, the non-null assertion when assembling the
                        // PositionState below throws.
                        _tmpRealtimePosition = null
                    } else {
                        // Each nullable text column is checked with isNull before reading, so NULL
                        // becomes Kotlin null instead of a string read.
                        val _tmpId: String?
                        if (_cursor.isNull(_cursorIndexOfId)) {
                            _tmpId = null
                        } else {
                            _tmpId = _cursor.getString(_cursorIndexOfId)
                        }
                        val _tmpUserEmail: String?
                        if (_cursor.isNull(_cursorIndexOfUserEmail)) {
                            _tmpUserEmail = null
                        } else {
                            _tmpUserEmail = _cursor.getString(_cursorIndexOfUserEmail)
                        }
                        val _tmpSessionId: Long
                        // Primitive columns are read directly; a NULL there would come back as 0.
                        _tmpSessionId = _cursor.getLong(_cursorIndexOfSessionId)
                        val _tmpTimestamp: Long
                        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp)
                        val _tmpProvider: String?
                        if (_cursor.isNull(_cursorIndexOfProvider)) {
                            _tmpProvider = null
                        } else {
                            _tmpProvider = _cursor.getString(_cursorIndexOfProvider)
                        }
                        val _tmpDeviceId: String?
                        if (_cursor.isNull(_cursorIndexOfDeviceId)) {
                            _tmpDeviceId = null
                        } else {
                            _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId)
                        }
                        val _tmpLatitude: Double
                        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude)
                        val _tmpLongitude: Double
                        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude)
                        val _tmpAccuracy: Double
                        _tmpAccuracy = _cursor.getDouble(_cursorIndexOfAccuracy)
                        val _tmpBearingDegrees: Double
                        _tmpBearingDegrees = _cursor.getDouble(_cursorIndexOfBearingDegrees)
                        val _tmpBearingRadians: Double
                        _tmpBearingRadians = _cursor.getDouble(_cursorIndexOfBearingRadians)
                        val _tmpQuality: String?
                        if (_cursor.isNull(_cursorIndexOfQuality)) {
                            _tmpQuality = null
                        } else {
                            _tmpQuality = _cursor.getString(_cursorIndexOfQuality)
                        }
                        val _tmpBearingQuality: String?
                        if (_cursor.isNull(_cursorIndexOfBearingQuality)) {
                            _tmpBearingQuality = null
                        } else {
                            _tmpBearingQuality = _cursor.getString(_cursorIndexOfBearingQuality)
                        }
                        // The indoor part is rebuilt only if at least one of its five columns is
                        // non-null, mirroring the all-NULL write for a missing indoor part.
                        val _tmpIndoor: RealtimePositionIndoor?
                        if ((((_cursor.isNull(_cursorIndexOfCartesianBearingDegrees) && _cursor.isNull(_cursorIndexOfX)) && _cursor.isNull(_cursorIndexOfY)) && _cursor.isNull(_cursorIndexOfBuildingId)) && _cursor.isNull(_cursorIndexOfFloorId)) {
                            _tmpIndoor = null
                        } else {
                            val _tmpCartesianBearingDegrees: Double
                            _tmpCartesianBearingDegrees = _cursor.getDouble(_cursorIndexOfCartesianBearingDegrees)
                            val _tmpX: Double
                            _tmpX = _cursor.getDouble(_cursorIndexOfX)
                            val _tmpY: Double
                            _tmpY = _cursor.getDouble(_cursorIndexOfY)
                            val _tmpBuildingId: String?
                            if (_cursor.isNull(_cursorIndexOfBuildingId)) {
                                _tmpBuildingId = null
                            } else {
                                _tmpBuildingId = _cursor.getString(_cursorIndexOfBuildingId)
                            }
                            val _tmpFloorId: String?
                            if (_cursor.isNull(_cursorIndexOfFloorId)) {
                                _tmpFloorId = null
                            } else {
                                _tmpFloorId = _cursor.getString(_cursorIndexOfFloorId)
                            }
                            // Once an indoor part exists, buildingId and floorId must both be
                            // non-null; the assertions throw otherwise.
                            _tmpIndoor = RealtimePositionIndoor(_tmpCartesianBearingDegrees, _tmpX, _tmpY, _tmpBuildingId!!, _tmpFloorId!!)
                        }
                        // The outdoor part is null only when both closestBuildingId and snr are
                        // NULL, matching how the inserter writes a missing outdoor part.
                        val _tmpOutdoor: RealtimePositionOutdoor?
                        if (_cursor.isNull(_cursorIndexOfClosestBuildingId) && _cursor.isNull(_cursorIndexOfSnr)) {
                            _tmpOutdoor = null
                        } else {
                            val _tmpClosestBuildingId: String?
                            if (_cursor.isNull(_cursorIndexOfClosestBuildingId)) {
                                _tmpClosestBuildingId = null
                            } else {
                                _tmpClosestBuildingId = _cursor.getString(_cursorIndexOfClosestBuildingId)
                            }
                            val _tmpSnr: Float
                            _tmpSnr = _cursor.getFloat(_cursorIndexOfSnr)
                            // A present outdoor part requires a non-null closestBuildingId.
                            _tmpOutdoor = RealtimePositionOutdoor(_tmpClosestBuildingId!!, _tmpSnr)
                        }
                        // The assertions require id, userEmail, provider, deviceId, quality and
                        // bearingQuality to be non-null in every row that reaches this point.
                        _tmpRealtimePosition = RealtimePosition(
                            _tmpId!!,
                            _tmpUserEmail!!,
                            _tmpSessionId,
                            _tmpTimestamp,
                            _tmpProvider!!,
                            _tmpDeviceId!!,
                            _tmpLatitude,
                            _tmpLongitude,
                            _tmpAccuracy,
                            _tmpBearingDegrees,
                            _tmpBearingRadians,
                            _tmpQuality!!,
                            _tmpBearingQuality!!,
                            _tmpIndoor,
                            _tmpOutdoor
                        )
                    }
                    // The id column is read again to find this row's list in the map filled by the
                    // helper.
                    val _tmpKey: String? = _cursor.getString(_cursorIndexOfId)
                    var _tmpPositionsCollection: List<RealtimeFoundItem>? = _collectionFoundItems.get(_tmpKey)
                    // Fallback so foundItems is never null.
                    if (_tmpPositionsCollection == null) {
                        _tmpPositionsCollection = ArrayList<RealtimeFoundItem>()
                    }
                    // Pairs the rebuilt position with its found items; every entry gets a list,
                    // empty when the position has no items.
                    val _item: PositionState = PositionState()
                    _item.realtimePosition = _tmpRealtimePosition!!
                    _item.foundItems = _tmpPositionsCollection
                    _result.add(_item)
                }
                // Commits the read-only transaction once every row has been mapped.
                db.setTransactionSuccessful()
                return _result
            } finally {
                _cursor.close()
                _statement.release()
            }
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Same as getRealtimeBySession but only with rows strictly older than `timestamp`, for paging
     * backwards: passing the oldest timestamp of a 300-row page, e.g. 1000, returns up to 300 rows
     * with timestamps below 1000.
     */
    override fun getRealtimeBySessionBefore(
        userEmail: String?,
        sessionId: Long,
        timestamp: Long
    ): List<PositionState> {
        // The strict `<` excludes rows whose timestamp equals the bound.
        val _sql: String = "SELECT * FROM realtime WHERE userEmail = ? AND sessionId = ?  AND timestamp < ? order by timestamp DESC LIMIT 300"
        val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 3)
        if (userEmail == null) {
            _statement.bindNull(1)
        } else {
            _statement.bindString(1, userEmail)
        }
        _statement.bindLong(2, sessionId)
        // The third placeholder carries the paging bound; the argument count given to acquire is 3
        // to match.
        _statement.bindLong(3, timestamp)
        db.assertNotSuspendingTransaction()
        db.beginTransaction()
        try {
            // From here the cursor handling is the same as in getRealtimeBySession: resolve
            // columns, collect ids, fetch found items, then map rows.
            val _cursor: Cursor = query(db, _statement, true, null)
            try {
                val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
                val _cursorIndexOfUserEmail: Int = getColumnIndexOrThrow(_cursor, "userEmail")
                val _cursorIndexOfSessionId: Int = getColumnIndexOrThrow(_cursor, "sessionId")
                val _cursorIndexOfTimestamp: Int = getColumnIndexOrThrow(_cursor, "timestamp")
                val _cursorIndexOfProvider: Int = getColumnIndexOrThrow(_cursor, "provider")
                val _cursorIndexOfDeviceId: Int = getColumnIndexOrThrow(_cursor, "deviceId")
                val _cursorIndexOfLatitude: Int = getColumnIndexOrThrow(_cursor, "latitude")
                val _cursorIndexOfLongitude: Int = getColumnIndexOrThrow(_cursor, "longitude")
                val _cursorIndexOfAccuracy: Int = getColumnIndexOrThrow(_cursor, "accuracy")
                val _cursorIndexOfBearingDegrees: Int = getColumnIndexOrThrow(_cursor, "bearingDegrees")
                val _cursorIndexOfBearingRadians: Int = getColumnIndexOrThrow(_cursor, "bearingRadians")
                val _cursorIndexOfQuality: Int = getColumnIndexOrThrow(_cursor, "quality")
                val _cursorIndexOfBearingQuality: Int = getColumnIndexOrThrow(_cursor, "bearingQuality")
                val _cursorIndexOfCartesianBearingDegrees: Int = getColumnIndexOrThrow(_cursor, "cartesianBearingDegrees")
                val _cursorIndexOfX: Int = getColumnIndexOrThrow(_cursor, "x")
                val _cursorIndexOfY: Int = getColumnIndexOrThrow(_cursor, "y")
                val _cursorIndexOfBuildingId: Int = getColumnIndexOrThrow(_cursor, "buildingId")
                val _cursorIndexOfFloorId: Int = getColumnIndexOrThrow(_cursor, "floorId")
                val _cursorIndexOfClosestBuildingId: Int = getColumnIndexOrThrow(_cursor, "closestBuildingId")
                val _cursorIndexOfSnr: Int = getColumnIndexOrThrow(_cursor, "snr")
                // Position id to found-item list map, filled by the helper after the first pass.
                val _collectionFoundItems: ArrayMap<String?, ArrayList<RealtimeFoundItem>> = ArrayMap<String?, ArrayList<RealtimeFoundItem>>()
                // First pass only collects the ids of the returned rows.
                while (_cursor.moveToNext()) {
                    val _tmpKey: String? = _cursor.getString(_cursorIndexOfId)
                    if (_collectionFoundItems.get(_tmpKey) == null) {
                        _collectionFoundItems.put(_tmpKey, ArrayList<RealtimeFoundItem>())
                    }
                }
                // Rewind so the mapping pass begins again at the first row.
                _cursor.moveToPosition(-1)
                // Loads the found items of every collected id into the map's lists.
                __fetchRelationshipRealtimeFoundItem(_collectionFoundItems)
                val _result: MutableList<PositionState> = ArrayList(_cursor.count)
                while (_cursor.moveToNext()) {
                    // As in getRealtimeBySession, a record is built unless all twenty position
                    // columns are NULL.
                    val _tmpRealtimePosition: RealtimePosition?
                    val _cursorGetNullReplacement = ((_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfUserEmail)) && _cursor.isNull(_cursorIndexOfSessionId)) && _cursor.isNull(_cursorIndexOfTimestamp) && _cursor.isNull(_cursorIndexOfProvider) && _cursor.isNull(_cursorIndexOfDeviceId)
                            && _cursor.isNull(_cursorIndexOfLatitude)
                            && _cursor.isNull(_cursorIndexOfLongitude)
                            && _cursor.isNull(_cursorIndexOfAccuracy)
                            && _cursor.isNull(_cursorIndexOfBearingDegrees)
                            && (_cursor.isNull(_cursorIndexOfBearingRadians))
                    if (
                            _cursorGetNullReplacement
                            && (_cursor.isNull(_cursorIndexOfQuality)
                                    && (_cursor.isNull(_cursorIndexOfBearingQuality)
                                            && (_cursor.isNull(_cursorIndexOfCartesianBearingDegrees)
                                                    && (_cursor.isNull(_cursorIndexOfX)
                                                            && (_cursor.isNull(_cursorIndexOfY)
                                                                    && (_cursor.isNull(_cursorIndexOfBuildingId) && (_cursor.isNull(_cursorIndexOfFloorId) && (_cursor.isNull(_cursorIndexOfClosestBuildingId) && _cursor.isNull(_cursorIndexOfSnr)))))))))
                    ) {
                        _tmpRealtimePosition = null
                    } else {
                        val _tmpId: String?
                        if (_cursor.isNull(_cursorIndexOfId)) {
                            _tmpId = null
                        } else {
                            _tmpId = _cursor.getString(_cursorIndexOfId)
                        }
                        val _tmpUserEmail: String?
                        if (_cursor.isNull(_cursorIndexOfUserEmail)) {
                            _tmpUserEmail = null
                        } else {
                            _tmpUserEmail = _cursor.getString(_cursorIndexOfUserEmail)
                        }
                        val _tmpSessionId: Long
                        _tmpSessionId = _cursor.getLong(_cursorIndexOfSessionId)
                        val _tmpTimestamp: Long
                        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp)
                        val _tmpProvider: String?
                        if (_cursor.isNull(_cursorIndexOfProvider)) {
                            _tmpProvider = null
                        } else {
                            _tmpProvider = _cursor.getString(_cursorIndexOfProvider)
                        }
                        val _tmpDeviceId: String?
                        if (_cursor.isNull(_cursorIndexOfDeviceId)) {
                            _tmpDeviceId = null
                        } else {
                            _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId)
                        }
                        val _tmpLatitude: Double
                        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude)
                        val _tmpLongitude: Double
                        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude)
                        val _tmpAccuracy: Double
                        _tmpAccuracy = _cursor.getDouble(_cursorIndexOfAccuracy)
                        val _tmpBearingDegrees: Double
                        _tmpBearingDegrees = _cursor.getDouble(_cursorIndexOfBearingDegrees)
                        val _tmpBearingRadians: Double
                        _tmpBearingRadians = _cursor.getDouble(_cursorIndexOfBearingRadians)
                        val _tmpQuality: String?
                        if (_cursor.isNull(_cursorIndexOfQuality)) {
                            _tmpQuality = null
                        } else {
                            _tmpQuality = _cursor.getString(_cursorIndexOfQuality)
                        }
                        val _tmpBearingQuality: String?
                        if (_cursor.isNull(_cursorIndexOfBearingQuality)) {
                            _tmpBearingQuality = null
                        } else {
                            _tmpBearingQuality = _cursor.getString(_cursorIndexOfBearingQuality)
                        }
                        // Indoor part rebuilt unless all five indoor columns are NULL; its
                        // building and floor ids must then both be present.
                        val _tmpIndoor: RealtimePositionIndoor?
                        if ((((_cursor.isNull(_cursorIndexOfCartesianBearingDegrees) && _cursor.isNull(_cursorIndexOfX)) && _cursor.isNull(_cursorIndexOfY)) && _cursor.isNull(_cursorIndexOfBuildingId)) && _cursor.isNull(_cursorIndexOfFloorId)) {
                            _tmpIndoor = null
                        } else {
                            val _tmpCartesianBearingDegrees: Double
                            _tmpCartesianBearingDegrees = _cursor.getDouble(_cursorIndexOfCartesianBearingDegrees)
                            val _tmpX: Double
                            _tmpX = _cursor.getDouble(_cursorIndexOfX)
                            val _tmpY: Double
                            _tmpY = _cursor.getDouble(_cursorIndexOfY)
                            val _tmpBuildingId: String?
                            if (_cursor.isNull(_cursorIndexOfBuildingId)) {
                                _tmpBuildingId = null
                            } else {
                                _tmpBuildingId = _cursor.getString(_cursorIndexOfBuildingId)
                            }
                            val _tmpFloorId: String?
                            if (_cursor.isNull(_cursorIndexOfFloorId)) {
                                _tmpFloorId = null
                            } else {
                                _tmpFloorId = _cursor.getString(_cursorIndexOfFloorId)
                            }
                            _tmpIndoor =
                                RealtimePositionIndoor(_tmpCartesianBearingDegrees, _tmpX, _tmpY, _tmpBuildingId!!, _tmpFloorId!!)
                        }
                        // Outdoor part rebuilt unless both outdoor columns are NULL.
                        val _tmpOutdoor: RealtimePositionOutdoor?
                        if (_cursor.isNull(_cursorIndexOfClosestBuildingId) && _cursor.isNull(_cursorIndexOfSnr)) {
                            _tmpOutdoor = null
                        } else {
                            val _tmpClosestBuildingId: String?
                            if (_cursor.isNull(_cursorIndexOfClosestBuildingId)) {
                                _tmpClosestBuildingId = null
                            } else {
                                _tmpClosestBuildingId = _cursor.getString(_cursorIndexOfClosestBuildingId)
                            }
                            val _tmpSnr: Float
                            _tmpSnr = _cursor.getFloat(_cursorIndexOfSnr)
                            _tmpOutdoor = RealtimePositionOutdoor(_tmpClosestBuildingId!!, _tmpSnr)
                        }
                        _tmpRealtimePosition = RealtimePosition(
                            _tmpId!!,
                            _tmpUserEmail!!,
                            _tmpSessionId,
                            _tmpTimestamp,
                            _tmpProvider!!,
                            _tmpDeviceId!!,
                            _tmpLatitude,
                            _tmpLongitude,
                            _tmpAccuracy,
                            _tmpBearingDegrees,
                            _tmpBearingRadians,
                            _tmpQuality!!,
                            _tmpBearingQuality!!,
                            _tmpIndoor,
                            _tmpOutdoor
                        )
                    }
                    // Looks up this row's found items by its id.
                    val _tmpKey: String? = _cursor.getString(_cursorIndexOfId)
                    var _tmpPositionsCollection: List<RealtimeFoundItem>? = _collectionFoundItems.get(_tmpKey)
                    // An id absent from the map still gets an empty list, so foundItems is never
                    // null.
                    if (_tmpPositionsCollection == null) {
                        _tmpPositionsCollection = ArrayList<RealtimeFoundItem>()
                    }
                    val _item: PositionState = PositionState()
                    _item.realtimePosition = _tmpRealtimePosition!!
                    _item.foundItems = _tmpPositionsCollection
                    _result.add(_item)
                }
                // Commit, then return the mapped page.
                db.setTransactionSuccessful()
                return _result
            } finally {
                _cursor.close()
                _statement.release()
            }
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Fills each list in `_map` with the `realtime_found_items` rows whose `realtimePositionId`
     * equals that list's key; the lists are changed in place and nothing is returned. It runs in
     * the caller's transaction and relies on its keys already being present.
     */
    fun __fetchRelationshipRealtimeFoundItem(_map: ArrayMap<String?, ArrayList<RealtimeFoundItem>>): Unit {
        val __mapKeySet: Set<String?> = _map.keys
        // With no keys there is nothing to look up, which also avoids building an `IN ()` query.
        if (__mapKeySet.isEmpty()) {
            return
        }
        // Split large maps so each query stays within SQLite's bind parameter limit
        if (_map.size > MAX_BIND_PARAMETER_CNT) {
            // With 2,100 keys the loop makes calls of 999, 999 and then 102 keys. The chunk maps
            // hold the same ArrayList objects as `_map`, so items added in the recursive calls
            // land in the caller's lists.
            var _tmpInnerMap: ArrayMap<String?, ArrayList<RealtimeFoundItem>> = ArrayMap(MAX_BIND_PARAMETER_CNT)
            var _tmpIndex: Int = 0
            var _mapIndex: Int = 0
            val _limit: Int = _map.size
            while (_mapIndex < _limit) {
                // keyAt and valueAt walk the ArrayMap by index, so each key goes into exactly one
                // chunk.
                _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex))
                _mapIndex++
                _tmpIndex++
                if (_tmpIndex == MAX_BIND_PARAMETER_CNT) {
                    // Each full chunk holds exactly MAX_BIND_PARAMETER_CNT keys, which is at most
                    // the limit, so the recursive call takes the single-query path.
                    __fetchRelationshipRealtimeFoundItem(_tmpInnerMap)
                    _tmpInnerMap = ArrayMap(MAX_BIND_PARAMETER_CNT)
                    _tmpIndex = 0
                }
            }
            // Sends the last, partial chunk; when the key count is an exact multiple of the chunk
            // size, `_tmpIndex` is 0 here and nothing is left over.
            if (_tmpIndex > 0) {
                __fetchRelationshipRealtimeFoundItem(_tmpInnerMap)
            }
            return
        }
        // Builds one IN query with one placeholder per key.
        val _stringBuilder: StringBuilder = newStringBuilder()
        _stringBuilder.append("SELECT `id`,`type`,`lat`,`long`,`x`,`y`,`realtimePositionId` FROM `realtime_found_items` WHERE `realtimePositionId` IN (")
        val _inputSize: Int = __mapKeySet.size
        // For 3 keys this appends `?,?,?`, giving `... IN (?,?,?)`.
        appendPlaceholders(_stringBuilder, _inputSize)
        _stringBuilder.append(")")
        val _sql: String = _stringBuilder.toString()
        val _argCount: Int = 0 + _inputSize
        // The argument count must equal the placeholder count so every bind index is valid.
        val _stmt: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, _argCount)
        var _argIndex: Int = 1
        // Keys are bound in keySet iteration order, starting at index 1; order does not matter for
        // IN.
        for (_item in __mapKeySet) {
            if (_item == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindString(_argIndex, _item)
            }
            _argIndex++
        }
        // This query opens no transaction of its own; it relies on the caller's.
        val _cursor: Cursor = query(db, _stmt, false, null)
        try {
            // If the link column is missing, the lists are left empty rather than throwing.
            val _itemKeyIndex: Int = getColumnIndex(_cursor, "realtimePositionId")
            if (_itemKeyIndex == -1) {
                return
            }
            // Fixed indices match the column order in the SELECT above, so reordering that list
            // means changing these too.
            val _cursorIndexOfId: Int = 0
            val _cursorIndexOfType: Int = 1
            val _cursorIndexOfLatitude: Int = 2
            val _cursorIndexOfLongitude: Int = 3
            val _cursorIndexOfPositionX: Int = 4
            val _cursorIndexOfPositionY: Int = 5
            val _cursorIndexOfRealtimePositionId: Int = 6
            while (_cursor.moveToNext()) {
                // Each result row is routed to its position's list by the link column; a key
                // absent from this map is skipped.
                val _tmpKey: String? = _cursor.getString(_itemKeyIndex)
                val _tmpRelation: ArrayList<RealtimeFoundItem>? = _map.get(_tmpKey)
                if (_tmpRelation != null) {
                    // Each row becomes a new RealtimeFoundItem filled field by field.
                    val _item_1: RealtimeFoundItem = RealtimeFoundItem()
                    _item_1.id = _cursor.getString(_cursorIndexOfId)
                    _item_1.type = _cursor.getString(_cursorIndexOfType)
                    _item_1.latitude = _cursor.getDouble(_cursorIndexOfLatitude)
                    _item_1.longitude = _cursor.getDouble(_cursorIndexOfLongitude)
                    // x and y stay null when their columns are NULL, keeping the distinction
                    // between no coordinate and 0.0.
                    val _tmpPositionX: Double?
                    if (_cursor.isNull(_cursorIndexOfPositionX)) {
                        _tmpPositionX = null
                    } else {
                        _tmpPositionX = _cursor.getDouble(_cursorIndexOfPositionX)
                    }
                    _item_1.positionX = _tmpPositionX
                    val _tmpPositionY: Double?
                    if (_cursor.isNull(_cursorIndexOfPositionY)) {
                        _tmpPositionY = null
                    } else {
                        _tmpPositionY = _cursor.getDouble(_cursorIndexOfPositionY)
                    }
                    _item_1.positionY = _tmpPositionY
                    _item_1.realtimePositionId = _cursor.getString(_cursorIndexOfRealtimePositionId)
                    // Appending to `_tmpRelation` updates the list the caller will later attach to
                    // its PositionState.
                    _tmpRelation.add(_item_1)
                }
            }
        } finally {
            // The cursor is closed here; the pooled statement `_stmt` is not released in this
            // method.
            _cursor.close()
        }
    }

    /**
     * Deletes the found items attached to the given position ids; the `realtime` rows themselves
     * are left in place.
     */
    override fun markSent(positionIds: List<String>) {
        db.assertNotSuspendingTransaction()
        val _stringBuilder: StringBuilder = newStringBuilder()
        // The IN list gets one placeholder per id, e.g. two ids give `IN (?,?)`.
        _stringBuilder.append("DELETE FROM realtime_found_items WHERE realtimePositionId in (")
        val _inputSize: Int = positionIds.size
        appendPlaceholders(_stringBuilder, _inputSize)
        _stringBuilder.append(")")
        val _query: String = _stringBuilder.toString()
        // The statement is compiled directly on the database with the full placeholder list and
        // used for this call only.
        val _stmt: SupportSQLiteStatement = db.compileStatement(_query)
        var _argIndex: Int = 1
        for (_item: String in positionIds) {
            if (_item == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindString(_argIndex, _item)
            }
            _argIndex++
        }
        // The delete runs in its own transaction, so all matching items are removed or none are.
        db.beginTransaction()
        try {
            _stmt.executeUpdateDelete()
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Inserts or replaces every given position in one transaction; if any row fails,
     * endTransaction without success rolls back all of them.
     */
    override fun insertPositions(vararg positions: RealtimePosition) {
        db.assertNotSuspendingTransaction()
        db.beginTransaction()
        try {
            // The inserter binds each position with its bind method and executes the shared
            // statement once per row.
            positionInserter.insert(positions)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Inserts or replaces the found items in one transaction, with the same all-or-nothing
     * behaviour as insertPositions.
     */
    override fun insertFoundItems(list: List<RealtimeFoundItem>) {
        db.assertNotSuspendingTransaction()
        db.beginTransaction()
        try {
            foundItemInserter.insert(list)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Deletes the given positions by id in one transaction; their found items are not deleted by
     * this method.
     */
    override fun delete(positions: List<RealtimePosition>) {
        db.assertNotSuspendingTransaction()
        db.beginTransaction()
        try {
            // handleMultiple binds and executes the delete once per position.
            positionDeleter.handleMultiple(positions)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    companion object {
        /**
         * Largest number of keys put in one IN query by the found-item helper; larger key sets are
         * split into chunks of this size.
         */
        private const val MAX_BIND_PARAMETER_CNT = 999
    }
}
