/*
 * Stores indoor points of interest and their categories in two SQLite tables, indoor_pois and
 * poi_categories, through Room's statement helpers. Writes go through two insertion adapters that
 * flatten each object into numbered parameters, and two shared DELETE statements each empty a
 * whole table. Reads build a query, bind its arguments, open a cursor, look up column positions by
 * name and rebuild objects column by column. Each public method starts its own database
 * transaction and marks it successful only after all rows are read or written, so an exception
 * ends the transaction without that mark. Category identifier lists are kept as one comma-joined
 * text column and custom field maps as JSON text.
 */
package es.zaltaren.sdk.internal

import android.database.Cursor
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.SharedSQLiteStatement
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.newStringBuilder
import androidx.room.util.query
import androidx.sqlite.db.SupportSQLiteStatement
import org.json.JSONObject

/**
 * Each method begins with database.assertNotSuspendingTransaction() and then runs its own blocking
 * transaction, so these calls are meant for a plain thread and not for the inside of a suspending
 * Room transaction.
 */
internal class RoomIndoorPoiDao(private val database: RoomDatabase) : IndoorPoiDao {
    /**
     * Built once in init and reused by every insertAll call; its SQL column list and its bind
     * method must agree position by position.
     */
    private val __insertionAdapterOfRoomPoi:
            EntityInsertionAdapter<RoomPoi>

    /**
     * Built once in init and reused by every insertPoiCategories call; same rule of matching
     * column order and bind indexes as the point adapter.
     */
    private val __insertionAdapterOfRoomPoiCategory:
            EntityInsertionAdapter<RoomPoiCategory>

    /**
     * SharedSQLiteStatement keeps one compiled DELETE for poi_categories; each acquire must be
     * paired with a release, which deleteCategories does in its finally block.
     */
    private val __deletePoiCategoriesStatement: SharedSQLiteStatement

    /**
     * Same shared-statement pattern for indoor_pois; deleteAll pairs its acquire with a release in
     * its finally block.
     */
    private val __deleteIndoorPoisStatement: SharedSQLiteStatement

    init {
        // The thirteen placeholders map one to one onto the column list, and bind fills them by
        // 1-based index, so adding a column means changing the column list, the VALUES count and
        // every bind index after it.
        this.__insertionAdapterOfRoomPoi = object : EntityInsertionAdapter<RoomPoi>(database) {
            override fun createQuery(): String {
                // INSERT OR REPLACE means a row that clashes with an existing one on the table's
                // unique constraints replaces it instead of raising a conflict error.
                return "INSERT OR REPLACE INTO `indoor_pois` (`accountIdentifier`," +
                        "`poiIdentifier`,`name`,`infoHtml`,`poiCategoryIdentifier`," +
                        "`poiCategoryIdentifiers`,`customFields`,`position_buildingIdentifier`," +
                        "`position_floorIdentifier`,`position_latitude`,`position_longitude`," +
                        "`position_x`,`position_y`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"
            }

            // Each nullable string is bound as SQL NULL when absent, because bindString takes a
            // non-null String; indexes 1 to 5 follow the first five names in the column list.
            override fun bind(statement: SupportSQLiteStatement, value: RoomPoi) {
                if (value.accountIdentifier == null) {
                    statement.bindNull(1)
                } else {
                    statement.bindString(1, value.accountIdentifier)
                }
                if (value.poiIdentifier == null) {
                    statement.bindNull(2)
                } else {
                    statement.bindString(2, value.poiIdentifier)
                }
                if (value.name == null) {
                    statement.bindNull(3)
                } else {
                    statement.bindString(3, value.name)
                }
                if (value.infoHtml == null) {
                    statement.bindNull(4)
                } else {
                    statement.bindString(4, value.infoHtml)
                }
                if (value.poiCategoryIdentifier == null) {
                    statement.bindNull(5)
                } else {
                    statement.bindString(5, value.poiCategoryIdentifier)
                }
                // Category identifiers are flattened into one text column, for example
                // ["lobby","cafe"] becomes "lobby,cafe"; the read methods hand this text to
                // ParseUtils.splitCommas.
                val _tmp: String? = value.poiCategoryIdentifiers.joinToString(",")
                if (_tmp == null) {
                    statement.bindNull(6)
                } else {
                    statement.bindString(6, _tmp)
                }
                // Custom fields are written as the JSON text of the map, for example a one-entry
                // map floor to 2 becomes {"floor":"2"}; the read methods parse it back with
                // ParseUtils.parseStringMap.
                val _tmp_1: String? = JSONObject(value.customFields).toString()
                if (_tmp_1 == null) {
                    statement.bindNull(7)
                } else {
                    statement.bindString(7, _tmp_1)
                }
                // The embedded position spreads over columns 8 to 13; a null position binds all
                // six as NULL, while inside a present position each missing identifier or
                // coordinate pair nulls only its own columns.
                val _tmpPosition = value.position
                if (_tmpPosition != null) {
                    if (_tmpPosition.buildingIdentifier == null) {
                        statement.bindNull(8)
                    } else {
                        statement.bindString(8, _tmpPosition.buildingIdentifier)
                    }
                    if (_tmpPosition.floorIdentifier == null) {
                        statement.bindNull(9)
                    } else {
                        statement.bindString(9, _tmpPosition.floorIdentifier)
                    }
                    // Latitude and longitude go to 10 and 11 as doubles and are always bound or
                    // nulled together, which is the pairing the readers test for.
                    val _tmpCoordinate = _tmpPosition.coordinate
                    if (_tmpCoordinate != null) {
                        statement.bindDouble(10, _tmpCoordinate.latitude)
                        statement.bindDouble(11, _tmpCoordinate.longitude)
                    } else {
                        statement.bindNull(10)
                        statement.bindNull(11)
                    }
                    // The cartesian pair fills 12 and 13 the same way, x before y, independently
                    // of whether the geographic pair was present.
                    val _tmpCartesianCoordinate = _tmpPosition.cartesianCoordinate
                    if (_tmpCartesianCoordinate != null) {
                        statement.bindDouble(12, _tmpCartesianCoordinate.x)
                        statement.bindDouble(13, _tmpCartesianCoordinate.y)
                    } else {
                        statement.bindNull(12)
                        statement.bindNull(13)
                    }
                } else {
                    statement.bindNull(8)
                    statement.bindNull(9)
                    statement.bindNull(10)
                    statement.bindNull(11)
                    statement.bindNull(12)
                    statement.bindNull(13)
                }
            }
        }
        // The category adapter binds ten placeholders in the order of its column list, with index
        // 9 holding the boolean and 10 the JSON text.
        this.__insertionAdapterOfRoomPoiCategory = object :
            EntityInsertionAdapter<RoomPoiCategory>(database) {
            override fun createQuery(): String {
                return "INSERT OR REPLACE INTO `poi_categories` (`accountIdentifier`," +
                        "`poiCategoryIdentifier`,`code`,`name`,`unselectedIconUrl`," +
                        "`selectedIconUrl`,`unselectedIconBase64`,`selectedIconBase64`," +
                        "`isPublic`,`customFields`) VALUES (?,?,?,?,?,?,?,?,?,?)"
            }

            override fun bind(statement: SupportSQLiteStatement, value: RoomPoiCategory) {
                if (value.accountIdentifier == null) {
                    statement.bindNull(1)
                } else {
                    statement.bindString(1, value.accountIdentifier)
                }
                if (value.poiCategoryIdentifier == null) {
                    statement.bindNull(2)
                } else {
                    statement.bindString(2, value.poiCategoryIdentifier)
                }
                if (value.code == null) {
                    statement.bindNull(3)
                } else {
                    statement.bindString(3, value.code)
                }
                if (value.name == null) {
                    statement.bindNull(4)
                } else {
                    statement.bindString(4, value.name)
                }
                if (value.unselectedIconUrl == null) {
                    statement.bindNull(5)
                } else {
                    statement.bindString(5, value.unselectedIconUrl)
                }
                if (value.selectedIconUrl == null) {
                    statement.bindNull(6)
                } else {
                    statement.bindString(6, value.selectedIconUrl)
                }
                if (value.unselectedIconBase64 == null) {
                    statement.bindNull(7)
                } else {
                    statement.bindString(7, value.unselectedIconBase64)
                }
                if (value.selectedIconBase64 == null) {
                    statement.bindNull(8)
                } else {
                    statement.bindString(8, value.selectedIconBase64)
                }
                // SQLite has no boolean column type, so isPublic is stored as 1 or 0; the read
                // methods turn any nonzero value back into true.
                val _tmp = if (value.isPublic) 1L else 0L
                statement.bindLong(9, _tmp)
                // Custom fields are stored as JSON text of the map, read back through
                // ParseUtils.parseStringMap in both category queries.
                val _tmp_1: String? = JSONObject(value.customFields).toString()
                if (_tmp_1 == null) {
                    statement.bindNull(10)
                } else {
                    statement.bindString(10, _tmp_1)
                }
            }
        }
        // Removes every row of poi_categories for all accounts at once; deleteCategories is the
        // only user in this class.
        this.__deletePoiCategoriesStatement = object : SharedSQLiteStatement(database) {
            override fun createQuery(): String {
                val _query = "DELETE from poi_categories"
                return _query
            }
        }
        // Removes every row of indoor_pois for all accounts at once; deleteAll is the only user in
        // this class.
        this.__deleteIndoorPoisStatement = object : SharedSQLiteStatement(database) {
            override fun createQuery(): String {
                val _query = "DELETE from indoor_pois"
                return _query
            }
        }
    }

    /**
     * Looks up one point of interest by account and identifier; returns null when no row matches
     * and converts only the first row when several match.
     */
    override fun findPoi(accountIdentifier: String?, poiIdentifier: String?): RoomPoi? {
        val _sql: String =
                "SELECT * FROM indoor_pois WHERE accountIdentifier = ? AND poiIdentifier = ?"

        // acquire hands out a pooled query object sized for two arguments; it is returned to the
        // pool by release in the inner finally block and must not be used after that.
        val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 2)

        // A null argument is bound as NULL, and since SQL "= NULL" is never true, a null account
        // or identifier matches no row and the method returns null.
        if (accountIdentifier == null) {
            _statement.bindNull(1)
        } else {
            _statement.bindString(1, accountIdentifier)
        }
        if (poiIdentifier == null) {
            _statement.bindNull(2)
        } else {
            _statement.bindString(2, poiIdentifier)
        }
        // The read runs inside a transaction that is marked successful only once the row has been
        // fully converted.
        database.assertNotSuspendingTransaction()
        database.beginTransaction()
        try {
            // Room's query helper runs the bound statement; the false and null arguments ask for
            // no cursor copy and no cancellation signal.
            val _cursor: Cursor = query(database, _statement, false, null)
            try {
                // Column positions are resolved by name once before reading; getColumnIndexOrThrow
                // throws if SELECT * returns no column of that name, so renaming a table column
                // must be matched here.
                val _cursorIndexOfAccountIdentifier: Int = getColumnIndexOrThrow(
                    _cursor,
                    "accountIdentifier"
                )

                val _cursorIndexOfPoiIdentifier: Int = getColumnIndexOrThrow(
                    _cursor,
                    "poiIdentifier"
                )

                val _cursorIndexOfName: Int = getColumnIndexOrThrow(_cursor, "name")

                val _cursorIndexOfInfoHtml: Int = getColumnIndexOrThrow(_cursor,
                    "infoHtml")

                val _cursorIndexOfPoiCategoryIdentifier: Int = getColumnIndexOrThrow(
                    _cursor,
                    "poiCategoryIdentifier"
                )

                val _cursorIndexOfPoiCategoryIdentifiers: Int =
                        getColumnIndexOrThrow(_cursor, "poiCategoryIdentifiers")
                val _cursorIndexOfCustomFields: Int = getColumnIndexOrThrow(_cursor,
                    "customFields")
                val _cursorIndexOfPositionBuildingIdentifier: Int =
                        getColumnIndexOrThrow(_cursor, "position_buildingIdentifier")
                val _cursorIndexOfPositionFloorIdentifier: Int =
                        getColumnIndexOrThrow(_cursor, "position_floorIdentifier")
                val _cursorIndexOfPositionLatitude: Int =
                        getColumnIndexOrThrow(_cursor, "position_latitude")
                val _cursorIndexOfPositionLongitude: Int =
                        getColumnIndexOrThrow(_cursor, "position_longitude")
                val _cursorIndexOfPositionX: Int = getColumnIndexOrThrow(_cursor,
                    "position_x")
                val _cursorIndexOfPositionY: Int = getColumnIndexOrThrow(_cursor,
                    "position_y")
                // moveToFirst returns false on an empty result, which leads to the null result;
                // any rows after the first are never read.
                val _result: RoomPoi?
                if (_cursor.moveToFirst()) {
                    val _tmpAccountIdentifier: String?
                    if (_cursor.isNull(_cursorIndexOfAccountIdentifier)) {
                        _tmpAccountIdentifier = null
                    } else {
                        _tmpAccountIdentifier = _cursor.getString(_cursorIndexOfAccountIdentifier)
                    }
                    val _tmpPoiIdentifier: String?
                    if (_cursor.isNull(_cursorIndexOfPoiIdentifier)) {
                        _tmpPoiIdentifier = null
                    } else {
                        _tmpPoiIdentifier = _cursor.getString(_cursorIndexOfPoiIdentifier)
                    }
                    val _tmpName: String?
                    if (_cursor.isNull(_cursorIndexOfName)) {
                        _tmpName = null
                    } else {
                        _tmpName = _cursor.getString(_cursorIndexOfName)
                    }
                    val _tmpInfoHtml: String?
                    if (_cursor.isNull(_cursorIndexOfInfoHtml)) {
                        _tmpInfoHtml = null
                    } else {
                        _tmpInfoHtml = _cursor.getString(_cursorIndexOfInfoHtml)
                    }
                    val _tmpPoiCategoryIdentifier: String?
                    if (_cursor.isNull(_cursorIndexOfPoiCategoryIdentifier)) {
                        _tmpPoiCategoryIdentifier = null
                    } else {
                        _tmpPoiCategoryIdentifier =
                                _cursor.getString(_cursorIndexOfPoiCategoryIdentifier)
                    }
                    // The comma-joined text is split back by ParseUtils.splitCommas; a NULL column
                    // reaches !! and throws NullPointerException before the call.
                    val _tmpPoiCategoryIdentifiers: Collection<String>?
                    val _tmp: String?
                    if (_cursor.isNull(_cursorIndexOfPoiCategoryIdentifiers)) {
                        _tmp = null
                    } else {
                        _tmp = _cursor.getString(_cursorIndexOfPoiCategoryIdentifiers)
                    }
                    _tmpPoiCategoryIdentifiers = ParseUtils.splitCommas(_tmp!!)
                    // Custom fields must be stored as non-null text, because the !! below throws
                    // on NULL before ParseUtils.parseStringMap sees it.
                    val _tmpCustomFields: Map<String, String>?
                    val _tmp_1: String?
                    if (_cursor.isNull(_cursorIndexOfCustomFields)) {
                        _tmp_1 = null
                    } else {
                        _tmp_1 = _cursor.getString(_cursorIndexOfCustomFields)
                    }
                    _tmpCustomFields = ParseUtils.parseStringMap(_tmp_1!!)

                    // The position counts as absent only when all six position columns are NULL; a
                    // single non-null position column is enough to start rebuilding a RoomPoint.
                    val _tmpPosition: RoomPoint?
                    if (
                            _cursor.isNull(_cursorIndexOfPositionBuildingIdentifier) &&
                            _cursor.isNull(_cursorIndexOfPositionFloorIdentifier) &&
                            _cursor.isNull(_cursorIndexOfPositionLatitude) &&
                            _cursor.isNull(_cursorIndexOfPositionLongitude) &&
                            _cursor.isNull(_cursorIndexOfPositionX) &&
                            _cursor.isNull(_cursorIndexOfPositionY)
                    ) {
                        _tmpPosition = null
                    } else {
                        val _tmpBuildingIdentifier: String?
                        if (_cursor.isNull(_cursorIndexOfPositionBuildingIdentifier)) {
                            _tmpBuildingIdentifier = null
                        } else {
                            _tmpBuildingIdentifier =
                                    _cursor.getString(_cursorIndexOfPositionBuildingIdentifier)
                        }
                        val _tmpFloorIdentifier: String?
                        if (_cursor.isNull(_cursorIndexOfPositionFloorIdentifier)) {
                            _tmpFloorIdentifier = null
                        } else {
                            _tmpFloorIdentifier =
                                    _cursor.getString(_cursorIndexOfPositionFloorIdentifier)
                        }
                        // A geographic pair is treated as missing only when both latitude and
                        // longitude are NULL; otherwise both are read as doubles.
                        val _tmpCoordinate: GeoPosition?
                        if (_cursor.isNull(_cursorIndexOfPositionLatitude) &&
                                _cursor.isNull(_cursorIndexOfPositionLongitude)) {
                            _tmpCoordinate = null
                        } else {
                            _tmpCoordinate = GeoPosition(_cursor.getDouble(
                                _cursorIndexOfPositionLatitude),
                                    _cursor.getDouble(_cursorIndexOfPositionLongitude))
                        }
                        // The cartesian pair follows the same rule: missing only when both x and y
                        // are NULL.
                        val _tmpCartesianCoordinate: CartesianPosition?
                        if (_cursor.isNull(_cursorIndexOfPositionX) &&
                                _cursor.isNull(_cursorIndexOfPositionY)) {
                            _tmpCartesianCoordinate = null
                        } else {
                            _tmpCartesianCoordinate = CartesianPosition(_cursor.getDouble(
                                _cursorIndexOfPositionX),
                                    _cursor.getDouble(_cursorIndexOfPositionY))
                        }
                        // RoomPoint receives all four parts through !!, so building it needs both
                        // identifiers and both coordinate pairs; if any of them is null here,
                        // NullPointerException is thrown.
                        _tmpPosition = RoomPoint(_tmpBuildingIdentifier!!, _tmpFloorIdentifier!!,
                            _tmpCoordinate!!, _tmpCartesianCoordinate!!)
                    }
                    // RoomPoi receives the five text columns and the position through !!, so each
                    // of them must be non-null for the row to convert; only the parsed list and
                    // map pass without that check.
                    _result = RoomPoi(_tmpAccountIdentifier!!, _tmpPoiIdentifier!!, _tmpName!!,
                        _tmpInfoHtml!!, _tmpPoiCategoryIdentifier!!, _tmpPoiCategoryIdentifiers,
                            _tmpPosition!!, _tmpCustomFields)
                } else {
                    _result = null
                }

                // The success mark comes after conversion, so a throw from any !! or parse step
                // ends the transaction unmarked while both finally blocks still run.
                database.setTransactionSuccessful()
                return _result
            } finally {
                // The inner finally runs first, so the cursor is closed and the query object
                // released before endTransaction in the outer finally.
                _cursor.close()
                _statement.release()
            }
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Returns every category of one account in cursor order, or an empty list when no row matches,
     * which includes a null account because "= NULL" never matches.
     */
    override fun getPoiCategories(accountIdentifier: String?): List<RoomPoiCategory> {
        val _sql: String = "SELECT * FROM poi_categories WHERE accountIdentifier = ?"

        // One pooled query object with a single argument slot, released in the inner finally
        // block.
        val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 1)

        if (accountIdentifier == null) {
            _statement.bindNull(1)
        } else {
            _statement.bindString(1, accountIdentifier)
        }
        // Read inside its own transaction, marked successful only after every row is converted.
        database.assertNotSuspendingTransaction()
        database.beginTransaction()
        try {
            val _cursor: Cursor = query(database, _statement, false, null)
            try {
                // Each index is looked up once by name and reused for every row; a missing column
                // throws before any row is read.
                val _cursorIndexOfAccountIdentifier: Int = getColumnIndexOrThrow(
                    _cursor,
                    "accountIdentifier"
                )

                val _cursorIndexOfPoiCategoryIdentifier: Int = getColumnIndexOrThrow(
                    _cursor,
                    "poiCategoryIdentifier"
                )

                val _cursorIndexOfCode: Int = getColumnIndexOrThrow(_cursor, "code")

                val _cursorIndexOfName: Int = getColumnIndexOrThrow(_cursor, "name")

                val _cursorIndexOfUnselectedIconUrl: Int =
                        getColumnIndexOrThrow(_cursor, "unselectedIconUrl")
                val _cursorIndexOfSelectedIconUrl: Int =
                        getColumnIndexOrThrow(_cursor, "selectedIconUrl")
                val _cursorIndexOfUnselectedIconBase64: Int =
                        getColumnIndexOrThrow(_cursor, "unselectedIconBase64")
                val _cursorIndexOfSelectedIconBase64: Int =
                        getColumnIndexOrThrow(_cursor, "selectedIconBase64")
                val _cursorIndexOfIsPublic: Int = getColumnIndexOrThrow(_cursor,
                    "isPublic")
                val _cursorIndexOfCustomFields: Int = getColumnIndexOrThrow(_cursor,
                    "customFields")
                // The list is presized to the cursor's row count, so adding each converted row
                // does not grow it.
                val _result: MutableList<RoomPoiCategory> = ArrayList<RoomPoiCategory>(_cursor.count)
                // The cursor starts before the first row, so moveToNext visits each row exactly
                // once and the loop body never runs on an empty result.
                while (_cursor.moveToNext()) {
                    val _item: RoomPoiCategory
                    val _tmpAccountIdentifier: String?
                    if (_cursor.isNull(_cursorIndexOfAccountIdentifier)) {
                        _tmpAccountIdentifier = null
                    } else {
                        _tmpAccountIdentifier = _cursor.getString(_cursorIndexOfAccountIdentifier)
                    }
                    val _tmpPoiCategoryIdentifier: String?
                    if (_cursor.isNull(_cursorIndexOfPoiCategoryIdentifier)) {
                        _tmpPoiCategoryIdentifier = null
                    } else {
                        _tmpPoiCategoryIdentifier =
                                _cursor.getString(_cursorIndexOfPoiCategoryIdentifier)
                    }
                    val _tmpCode: String?
                    if (_cursor.isNull(_cursorIndexOfCode)) {
                        _tmpCode = null
                    } else {
                        _tmpCode = _cursor.getString(_cursorIndexOfCode)
                    }
                    val _tmpName: String?
                    if (_cursor.isNull(_cursorIndexOfName)) {
                        _tmpName = null
                    } else {
                        _tmpName = _cursor.getString(_cursorIndexOfName)
                    }
                    val _tmpUnselectedIconUrl: String?
                    if (_cursor.isNull(_cursorIndexOfUnselectedIconUrl)) {
                        _tmpUnselectedIconUrl = null
                    } else {
                        _tmpUnselectedIconUrl = _cursor.getString(_cursorIndexOfUnselectedIconUrl)
                    }
                    val _tmpSelectedIconUrl: String?
                    if (_cursor.isNull(_cursorIndexOfSelectedIconUrl)) {
                        _tmpSelectedIconUrl = null
                    } else {
                        _tmpSelectedIconUrl = _cursor.getString(_cursorIndexOfSelectedIconUrl)
                    }
                    val _tmpUnselectedIconBase64: String?
                    if (_cursor.isNull(_cursorIndexOfUnselectedIconBase64)) {
                        _tmpUnselectedIconBase64 = null
                    } else {
                        _tmpUnselectedIconBase64 =
                                _cursor.getString(_cursorIndexOfUnselectedIconBase64)
                    }
                    val _tmpSelectedIconBase64: String?
                    if (_cursor.isNull(_cursorIndexOfSelectedIconBase64)) {
                        _tmpSelectedIconBase64 = null
                    } else {
                        _tmpSelectedIconBase64 = _cursor.getString(_cursorIndexOfSelectedIconBase64)
                    }
                    // Any nonzero integer reads as true, for example 1 gives true and 0 gives
                    // false, matching the 1 or 0 that the category adapter writes.
                    val _tmpIsPublic: Boolean
                    val _tmp: Int
                    _tmp = _cursor.getInt(_cursorIndexOfIsPublic)
                    _tmpIsPublic = _tmp != 0
                    val _tmpCustomFields: Map<String, String>?
                    val _tmp_1: String?
                    if (_cursor.isNull(_cursorIndexOfCustomFields)) {
                        _tmp_1 = null
                    } else {
                        _tmp_1 = _cursor.getString(_cursorIndexOfCustomFields)
                    }
                    // Custom fields must be non-null text here as well; the !! throws on NULL
                    // before parsing.
                    _tmpCustomFields = ParseUtils.parseStringMap(_tmp_1!!)
                    // Account, identifier, code and name pass through !! and must be present,
                    // while the four icon columns may be NULL and are passed on as null.
                    _item = RoomPoiCategory(_tmpAccountIdentifier!!, _tmpPoiCategoryIdentifier!!,
                        _tmpCode!!, _tmpName!!, _tmpUnselectedIconUrl, _tmpSelectedIconUrl,
                            _tmpUnselectedIconBase64, _tmpSelectedIconBase64, _tmpIsPublic,
                            _tmpCustomFields)
                    _result.add(_item)
                }
                // Marked successful only after the whole loop, so one row that fails to convert
                // aborts the entire read.
                database.setTransactionSuccessful()
                return _result
            } finally {
                _cursor.close()
                _statement.release()
            }
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Returns the account's categories whose identifiers appear in the given collection; the SQL
     * is built per call because the IN list needs one placeholder per identifier.
     */
    override fun getPoiCategoriesByIds(
            accountIdentifier: String?,
            identifiers: Collection<String?>
    ): List<RoomPoiCategory> {
        val _stringBuilder: StringBuilder = newStringBuilder()
        _stringBuilder.append("SELECT * FROM poi_categories WHERE accountIdentifier = ")
        _stringBuilder.append("?")
        _stringBuilder.append(" AND poiCategoryIdentifier IN (")
        val _inputSize: Int = identifiers.size
        // appendPlaceholders writes comma-separated question marks, so three identifiers make the
        // SQL end in "IN (?,?,?)" and give _argCount 4; an empty collection leaves the list empty
        // and binds only the account.
        appendPlaceholders(_stringBuilder, _inputSize)
        _stringBuilder.append(")")
        val _sql: String = _stringBuilder.toString()

        // One slot for the account plus one per identifier, the exact size acquire needs for the
        // binds below.
        val _argCount: Int = 1 + _inputSize

        val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, _argCount)
        // Argument 1 is the account; identifiers take index 2 onward in iteration order, so with
        // ["a","b"] "a" binds at 2 and "b" at 3.
        var _argIndex: Int = 1
        if (accountIdentifier == null) {
            _statement.bindNull(_argIndex)
        } else {
            _statement.bindString(_argIndex, accountIdentifier)
        }

        _argIndex = 2
        // A null identifier is bound as NULL, which IN never matches, so it contributes no row.
        for (_item: String? in identifiers) {
            if (_item == null) {
                _statement.bindNull(_argIndex)
            } else {
                _statement.bindString(_argIndex, _item)
            }
            _argIndex++
        }
        // The read runs in its own transaction, marked successful only after all rows are
        // converted.
        database.assertNotSuspendingTransaction()
        database.beginTransaction()
        try {
            val _cursor: Cursor = query(database, _statement, false, null)
            try {
                // Column indexes are resolved by name once, with the same throw on a missing
                // column as the other queries.
                val _cursorIndexOfAccountIdentifier: Int = getColumnIndexOrThrow(
                    _cursor,
                    "accountIdentifier"
                )

                val _cursorIndexOfPoiCategoryIdentifier: Int = getColumnIndexOrThrow(
                    _cursor,
                    "poiCategoryIdentifier"
                )
                val _cursorIndexOfCode: Int = getColumnIndexOrThrow(_cursor, "code")
                val _cursorIndexOfName: Int = getColumnIndexOrThrow(_cursor, "name")

                val _cursorIndexOfUnselectedIconUrl: Int =
                        getColumnIndexOrThrow(_cursor, "unselectedIconUrl")
                val _cursorIndexOfSelectedIconUrl: Int =
                        getColumnIndexOrThrow(_cursor, "selectedIconUrl")
                val _cursorIndexOfUnselectedIconBase64: Int =
                        getColumnIndexOrThrow(_cursor, "unselectedIconBase64")
                val _cursorIndexOfSelectedIconBase64: Int =
                        getColumnIndexOrThrow(_cursor, "selectedIconBase64")
                val _cursorIndexOfIsPublic: Int = getColumnIndexOrThrow(_cursor,
                    "isPublic")
                val _cursorIndexOfCustomFields: Int = getColumnIndexOrThrow(_cursor,
                    "customFields")
                // IN only tests membership, so a duplicate identifier in the input does not return
                // the same row twice; the list is presized to the real row count.
                val _result: MutableList<RoomPoiCategory> = ArrayList<RoomPoiCategory>(_cursor.count)
                while (_cursor.moveToNext()) {
                    val _item_1: RoomPoiCategory
                    val _tmpAccountIdentifier: String?
                    if (_cursor.isNull(_cursorIndexOfAccountIdentifier)) {
                        _tmpAccountIdentifier = null
                    } else {
                        _tmpAccountIdentifier = _cursor.getString(_cursorIndexOfAccountIdentifier)
                    }
                    val _tmpPoiCategoryIdentifier: String?
                    if (_cursor.isNull(_cursorIndexOfPoiCategoryIdentifier)) {
                        _tmpPoiCategoryIdentifier = null
                    } else {
                        _tmpPoiCategoryIdentifier =
                                _cursor.getString(_cursorIndexOfPoiCategoryIdentifier)
                    }
                    val _tmpCode: String?
                    if (_cursor.isNull(_cursorIndexOfCode)) {
                        _tmpCode = null
                    } else {
                        _tmpCode = _cursor.getString(_cursorIndexOfCode)
                    }
                    val _tmpName: String?
                    if (_cursor.isNull(_cursorIndexOfName)) {
                        _tmpName = null
                    } else {
                        _tmpName = _cursor.getString(_cursorIndexOfName)
                    }
                    val _tmpUnselectedIconUrl: String?
                    if (_cursor.isNull(_cursorIndexOfUnselectedIconUrl)) {
                        _tmpUnselectedIconUrl = null
                    } else {
                        _tmpUnselectedIconUrl = _cursor.getString(_cursorIndexOfUnselectedIconUrl)
                    }
                    val _tmpSelectedIconUrl: String?
                    if (_cursor.isNull(_cursorIndexOfSelectedIconUrl)) {
                        _tmpSelectedIconUrl = null
                    } else {
                        _tmpSelectedIconUrl = _cursor.getString(_cursorIndexOfSelectedIconUrl)
                    }
                    val _tmpUnselectedIconBase64: String?
                    if (_cursor.isNull(_cursorIndexOfUnselectedIconBase64)) {
                        _tmpUnselectedIconBase64 = null
                    } else {
                        _tmpUnselectedIconBase64 =
                                _cursor.getString(_cursorIndexOfUnselectedIconBase64)
                    }
                    val _tmpSelectedIconBase64: String?
                    if (_cursor.isNull(_cursorIndexOfSelectedIconBase64)) {
                        _tmpSelectedIconBase64 = null
                    } else {
                        _tmpSelectedIconBase64 = _cursor.getString(_cursorIndexOfSelectedIconBase64)
                    }
                    // Any nonzero isPublic value reads as true, the inverse of the 1 or 0 the
                    // adapter binds.
                    val _tmpIsPublic: Boolean
                    val _tmp: Int
                    _tmp = _cursor.getInt(_cursorIndexOfIsPublic)
                    _tmpIsPublic = _tmp != 0
                    val _tmpCustomFields: Map<String, String>?
                    val _tmp_1: String?
                    if (_cursor.isNull(_cursorIndexOfCustomFields)) {
                        _tmp_1 = null
                    } else {
                        _tmp_1 = _cursor.getString(_cursorIndexOfCustomFields)
                    }
                    // Custom fields must be non-null text, since the !! throws on NULL before
                    // parsing.
                    _tmpCustomFields = ParseUtils.parseStringMap(_tmp_1!!)
                    // Account, identifier, code and name must be present because of !!, while the
                    // icon URLs and Base64 strings may stay null.
                    _item_1 = RoomPoiCategory(_tmpAccountIdentifier!!, _tmpPoiCategoryIdentifier!!,
                        _tmpCode!!, _tmpName!!, _tmpUnselectedIconUrl, _tmpSelectedIconUrl,
                            _tmpUnselectedIconBase64, _tmpSelectedIconBase64, _tmpIsPublic,
                            _tmpCustomFields)
                    _result.add(_item_1)
                }
                // Reached only after every row has converted; any throw inside the loop leaves the
                // transaction unmarked.
                database.setTransactionSuccessful()
                return _result
            } finally {
                _cursor.close()
                _statement.release()
            }
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Empties poi_categories for every account; the shared statement is acquired before the
     * transaction begins and released after it ends, even on failure.
     */
    override fun deleteCategories() {
        database.assertNotSuspendingTransaction()
        val _stmt: SupportSQLiteStatement = __deletePoiCategoriesStatement.acquire()
        database.beginTransaction()
        try {
            // Runs inside the transaction, so an exception skips the success mark and
            // endTransaction leaves the delete uncommitted.
            _stmt.executeUpdateDelete()
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
            __deletePoiCategoriesStatement.release(_stmt)
        }
    }

    /**
     * Inserts all given categories in one transaction, so either every row of this call is
     * committed or, if one fails, none is; rows clashing on a unique key replace the stored ones.
     */
    override fun insertPoiCategories(categories: Collection<RoomPoiCategory>) {
        database.assertNotSuspendingTransaction()
        database.beginTransaction()
        try {
            __insertionAdapterOfRoomPoiCategory.insert(categories)
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Returns every point of interest of one account whose position_buildingIdentifier matches,
     * converted with the same rules as findPoi; a null account or building matches no row.
     */
    override fun findByBuilding(
            accountIdentifier: String?,
            buildingIdentifier: String?
    ): List<RoomPoi> {
        val _sql: String =
                "SELECT * FROM indoor_pois WHERE accountIdentifier = ? AND position_buildingIdentifier = ?"

        // One pooled query object with two argument slots, released in the inner finally block
        // after the cursor is closed.
        val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 2)

        if (accountIdentifier == null) {
            _statement.bindNull(1)
        } else {
            _statement.bindString(1, accountIdentifier)
        }
        if (buildingIdentifier == null) {
            _statement.bindNull(2)
        } else {
            _statement.bindString(2, buildingIdentifier)
        }
        // Read inside its own transaction, marked successful only after every row has been
        // converted.
        database.assertNotSuspendingTransaction()
        database.beginTransaction()
        try {
            val _cursor: Cursor = query(database, _statement, false, null)
            try {
                // Column indexes are looked up once by name and reused for every row; a missing
                // column throws before any row is read.
                val _cursorIndexOfAccountIdentifier: Int = getColumnIndexOrThrow(
                    _cursor,
                    "accountIdentifier"
                )

                val _cursorIndexOfPoiIdentifier: Int = getColumnIndexOrThrow(
                    _cursor,
                    "poiIdentifier"
                )

                val _cursorIndexOfName: Int = getColumnIndexOrThrow(_cursor, "name")

                val _cursorIndexOfInfoHtml: Int = getColumnIndexOrThrow(_cursor,
                    "infoHtml")

                val _cursorIndexOfPoiCategoryIdentifier: Int = getColumnIndexOrThrow(
                    _cursor,
                    "poiCategoryIdentifier"
                )

                val _cursorIndexOfPoiCategoryIdentifiers: Int =
                        getColumnIndexOrThrow(_cursor, "poiCategoryIdentifiers")
                val _cursorIndexOfCustomFields: Int = getColumnIndexOrThrow(_cursor,
                    "customFields")
                val _cursorIndexOfPositionBuildingIdentifier: Int =
                        getColumnIndexOrThrow(_cursor, "position_buildingIdentifier")
                val _cursorIndexOfPositionFloorIdentifier: Int =
                        getColumnIndexOrThrow(_cursor, "position_floorIdentifier")
                val _cursorIndexOfPositionLatitude: Int =
                        getColumnIndexOrThrow(_cursor, "position_latitude")
                val _cursorIndexOfPositionLongitude: Int =
                        getColumnIndexOrThrow(_cursor, "position_longitude")
                val _cursorIndexOfPositionX: Int = getColumnIndexOrThrow(_cursor,
                    "position_x")
                val _cursorIndexOfPositionY: Int = getColumnIndexOrThrow(_cursor,
                    "position_y")
                // Presized to the cursor's row count, so adding each converted row does not grow
                // the list.
                val _result: MutableList<RoomPoi> = ArrayList<RoomPoi>(_cursor.count)
                // moveToNext starts before the first row, so each row is visited once and an empty
                // result returns an empty list.
                while (_cursor.moveToNext()) {
                    val _item: RoomPoi
                    val _tmpAccountIdentifier: String?
                    if (_cursor.isNull(_cursorIndexOfAccountIdentifier)) {
                        _tmpAccountIdentifier = null
                    } else {
                        _tmpAccountIdentifier = _cursor.getString(_cursorIndexOfAccountIdentifier)
                    }
                    val _tmpPoiIdentifier: String?
                    if (_cursor.isNull(_cursorIndexOfPoiIdentifier)) {
                        _tmpPoiIdentifier = null
                    } else {
                        _tmpPoiIdentifier = _cursor.getString(_cursorIndexOfPoiIdentifier)
                    }
                    val _tmpName: String?
                    if (_cursor.isNull(_cursorIndexOfName)) {
                        _tmpName = null
                    } else {
                        _tmpName = _cursor.getString(_cursorIndexOfName)
                    }
                    val _tmpInfoHtml: String?
                    if (_cursor.isNull(_cursorIndexOfInfoHtml)) {
                        _tmpInfoHtml = null
                    } else {
                        _tmpInfoHtml = _cursor.getString(_cursorIndexOfInfoHtml)
                    }
                    val _tmpPoiCategoryIdentifier: String?
                    if (_cursor.isNull(_cursorIndexOfPoiCategoryIdentifier)) {
                        _tmpPoiCategoryIdentifier = null
                    } else {
                        _tmpPoiCategoryIdentifier =
                                _cursor.getString(_cursorIndexOfPoiCategoryIdentifier)
                    }
                    val _tmpPoiCategoryIdentifiers: Collection<String>?
                    val _tmp: String?
                    if (_cursor.isNull(_cursorIndexOfPoiCategoryIdentifiers)) {
                        _tmp = null
                    } else {
                        _tmp = _cursor.getString(_cursorIndexOfPoiCategoryIdentifiers)
                    }
                    // The comma-joined text goes to ParseUtils.splitCommas; a NULL column throws
                    // at !! before the call.
                    _tmpPoiCategoryIdentifiers = ParseUtils.splitCommas(_tmp!!)
                    val _tmpCustomFields: Map<String, String>?
                    val _tmp_1: String?
                    if (_cursor.isNull(_cursorIndexOfCustomFields)) {
                        _tmp_1 = null
                    } else {
                        _tmp_1 = _cursor.getString(_cursorIndexOfCustomFields)
                    }
                    // Custom fields must be non-null JSON text; the !! throws on NULL before
                    // ParseUtils.parseStringMap runs.
                    _tmpCustomFields = ParseUtils.parseStringMap(_tmp_1!!)

                    // The position is taken as absent only when all six position columns are NULL;
                    // any one non-null value starts a RoomPoint.
                    val _tmpPosition: RoomPoint?
                    if (_cursor.isNull(_cursorIndexOfPositionBuildingIdentifier) &&
                            _cursor.isNull(_cursorIndexOfPositionFloorIdentifier) &&
                            _cursor.isNull(_cursorIndexOfPositionLatitude) &&
                            _cursor.isNull(_cursorIndexOfPositionLongitude) &&
                            _cursor.isNull(_cursorIndexOfPositionX) &&
                            _cursor.isNull(_cursorIndexOfPositionY)) {
                        _tmpPosition = null
                    } else {
                        val _tmpBuildingIdentifier: String?
                        if (_cursor.isNull(_cursorIndexOfPositionBuildingIdentifier)) {
                            _tmpBuildingIdentifier = null
                        } else {
                            _tmpBuildingIdentifier =
                                    _cursor.getString(_cursorIndexOfPositionBuildingIdentifier)
                        }
                        val _tmpFloorIdentifier: String?
                        if (_cursor.isNull(_cursorIndexOfPositionFloorIdentifier)) {
                            _tmpFloorIdentifier = null
                        } else {
                            _tmpFloorIdentifier =
                                    _cursor.getString(_cursorIndexOfPositionFloorIdentifier)
                        }
                        // A geographic pair is missing only if both latitude and longitude are
                        // NULL; otherwise both are read as doubles.
                        val _tmpCoordinate: GeoPosition?
                        if (_cursor.isNull(_cursorIndexOfPositionLatitude) &&
                                _cursor.isNull(_cursorIndexOfPositionLongitude)) {
                            _tmpCoordinate = null
                        } else {
                            _tmpCoordinate = GeoPosition(_cursor.getDouble(
                                _cursorIndexOfPositionLatitude),
                                    _cursor.getDouble(_cursorIndexOfPositionLongitude))
                        }
                        // Likewise, the cartesian pair is missing only if both x and y are NULL.
                        val _tmpCartesianCoordinate: CartesianPosition?
                        if (_cursor.isNull(_cursorIndexOfPositionX) &&
                                _cursor.isNull(_cursorIndexOfPositionY)) {
                            _tmpCartesianCoordinate = null
                        } else {
                            _tmpCartesianCoordinate = CartesianPosition(_cursor.getDouble(
                                _cursorIndexOfPositionX),
                                    _cursor.getDouble(_cursorIndexOfPositionY))
                        }
                        // All four RoomPoint parts go through !!, so both identifiers and both
                        // coordinate pairs must be non-null for the row to convert.
                        _tmpPosition = RoomPoint(_tmpBuildingIdentifier!!, _tmpFloorIdentifier!!,
                            _tmpCoordinate!!, _tmpCartesianCoordinate!!)
                    }
                    // The five text columns and the position pass through !!, so a row with any of
                    // them NULL throws instead of being skipped.
                    _item = RoomPoi(_tmpAccountIdentifier!!, _tmpPoiIdentifier!!, _tmpName!!,
                        _tmpInfoHtml!!, _tmpPoiCategoryIdentifier!!, _tmpPoiCategoryIdentifiers,
                            _tmpPosition!!, _tmpCustomFields)
                    _result.add(_item)
                }
                // Marked successful after the whole loop, so one failing row aborts the whole read
                // and no partial list is returned.
                database.setTransactionSuccessful()
                return _result
            } finally {
                // Cursor close and query release happen before endTransaction, because the inner
                // finally runs first.
                _cursor.close()
                _statement.release()
            }
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Empties indoor_pois for every account and leaves poi_categories untouched; the shared
     * statement is released after the transaction ends, even when the delete throws.
     */
    override fun deleteAll() {
        database.assertNotSuspendingTransaction()
        val _stmt: SupportSQLiteStatement = __deleteIndoorPoisStatement.acquire()
        database.beginTransaction()
        try {
            // Inside the transaction, so a failure skips the success mark and endTransaction
            // leaves the delete uncommitted.
            _stmt.executeUpdateDelete()
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
            __deleteIndoorPoisStatement.release(_stmt)
        }
    }

    /**
     * Inserts all given points in one transaction, so a failure on any row commits none of this
     * call; rows clashing with stored ones on a unique key replace them.
     */
    override fun insertAll(pois: Collection<RoomPoi>) {
        database.assertNotSuspendingTransaction()
        database.beginTransaction()
        try {
            // The adapter binds and runs its INSERT OR REPLACE once for each element of the
            // collection.
            __insertionAdapterOfRoomPoi.insert(pois)
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

}
