/*
 * Room data access for the model_aps table, whose rows pair a building id and a type with a
 * numeric id. Writes run inside transactions: batch inserts replace rows on conflict, and deletes
 * clear either one building or the whole table, each using a shared prepared statement that is
 * released afterwards. Reads build a RoomSQLiteQuery, run it through DBUtil and map the cursor
 * rows into ModelKey or BuildingMatches values, closing the cursor and releasing the query in
 * finally. matchAps ranks buildings by how many of the given ids of one type they hold.
 */
package es.zaltaren.sdk.internal;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class ModelApDaoImpl implements ModelApDao {
  /**
   * This is the database every statement runs against, and it also owns the transactions.
   */
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<ModelKey> __insertAdapterOfModelKey;

  /**
   * Each delete statement is compiled once and reused, so every acquire in a call must be paired
   * with a release.
   */
  public final SharedSQLiteStatement __preparedStmtOfDeleteByBuilding;

  public final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public ModelApDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfModelKey = new EntityInsertionAdapter<ModelKey>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `model_aps` (`buildingId`,`type`,`id`) VALUES (?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final ModelKey entity) {
        // A null buildingId or type is bound as SQL NULL, while id is a primitive long and is
        // always bound as a number.
        if (entity.buildingId == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.buildingId);
        }
        if (entity.type == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.type);
        }
        statement.bindLong(3, entity.id);
      }
    };
    this.__preparedStmtOfDeleteByBuilding = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM model_aps WHERE buildingId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM model_aps";
        return _query;
      }
    };
  }

  /**
   * Counts, per building, the rows whose type equals the given type and whose id is in ids,
   * limited to buildingIds, and returns the buildings with the most matches first. A building with
   * no matches yields no row. For example, ids [10, 11, 12], with building A holding 10 and 12 and
   * building B holding 11, gives [(A, 2), (B, 1)].
   */
  @Override
  public List<BuildingMatches> matchAps(final List<String> buildingIds,
      final List<Long> ids, final String type) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("\n");
    _stringBuilder.append("        SELECT buildingId");
    _stringBuilder.append(", COUNT(*) as matches");
    _stringBuilder.append("\n");
    _stringBuilder.append("        FROM model_aps");
    _stringBuilder.append("\n");
    _stringBuilder.append("        WHERE type = ");
    _stringBuilder.append("?");
    _stringBuilder.append("\n");
    _stringBuilder.append("            AND id IN (");
    // Appends one ? placeholder per id, so the IN list grows with the list size and an empty list
    // appends none.
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    _stringBuilder.append("            AND buildingId IN (");
    final int _inputSize_1 = buildingIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize_1);
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    _stringBuilder.append("        GROUP BY buildingId");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ORDER BY COUNT(*) DESC");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ");
    final String _sql = _stringBuilder.toString();
    // Argument slots hold the type first, then the ids, then the building ids; for example, 3 ids
    // and 2 buildings need 6 arguments.
    final int _argCount = 1 + _inputSize + _inputSize_1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (type == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, type);
    }
    // Ids take slots 2 through 1 + ids.size(), so with 3 ids that is slots 2, 3 and 4.
    _argIndex = 2;
    for (Long _item : ids) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    // Building ids start right after the last id slot, at 5 when there are 3 ids, which matches
    // the placeholder order in the SQL.
    _argIndex = 2 + _inputSize;
    for (String _item_1 : buildingIds) {
      if (_item_1 == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item_1);
      }
      _argIndex ++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<BuildingMatches> _result = new ArrayList<BuildingMatches>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _item_2;
        // Columns are read by position, with 0 as buildingId and 1 as the COUNT, because the
        // select list is fixed.
        if (_cursor.isNull(0)) {
          _item_2 = null;
        } else {
          _item_2 = _cursor.getString(0);
        }
        final int _tmpMatches;
        _tmpMatches = _cursor.getInt(1);
        final BuildingMatches _item_3 = new BuildingMatches(_item_2, _tmpMatches);
        _result.add(_item_3);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteByBuildingId(final String buildingId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByBuilding.acquire();
    int _argIndex = 1;
    if (buildingId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, buildingId);
    }
    // The delete runs in its own transaction, and without setTransactionSuccessful the
    // endTransaction call rolls it back.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Releasing returns the statement so the next call can reuse it.
      __preparedStmtOfDeleteByBuilding.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void insert(final List<ModelKey> models) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All models go in one transaction, so a failure partway through commits none of them.
      __insertAdapterOfModelKey.insert(models);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<ModelKey> getAll() {
    final String _sql = "SELECT * FROM model_aps";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name because SELECT * gives no fixed order, and a missing column
      // throws.
      final int _cursorIndexOfBuildingId = CursorUtil.getColumnIndexOrThrow(_cursor, "buildingId");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final List<ModelKey> _result = new ArrayList<ModelKey>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ModelKey _item;
        final String _tmpBuildingId;
        if (_cursor.isNull(_cursorIndexOfBuildingId)) {
          _tmpBuildingId = null;
        } else {
          _tmpBuildingId = _cursor.getString(_cursorIndexOfBuildingId);
        }
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item = new ModelKey(_tmpBuildingId,_tmpType,_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
