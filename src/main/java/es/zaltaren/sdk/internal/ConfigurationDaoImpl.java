/*
 * Keeps a remote configuration in SQLite through Room. It is stored as one row in `configuration`,
 * holding an organization id and a date, plus any number of rows in `configuration_values` that
 * point back through configurationId. Each write and each read runs in its own transaction on the
 * shared RoomDatabase. getConfiguration first collects the organization ids of the matching rows.
 * The relationship fetcher then fills one list of values per id using batched IN queries. Only
 * after that is the result built from the first row.
 */
package es.zaltaren.sdk.internal;

import android.database.Cursor;

import androidx.collection.ArrayMap;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Set;

public final class ConfigurationDaoImpl implements ConfigurationStore {
  /**
   * The database every statement and transaction in this class runs on; both insertion adapters
   * are bound to it.
   */
  public final RoomDatabase __db;
  public final EntityInsertionAdapter<RemoteConfigurationKey> __insertionAdapterOfRemoteConfigurationKey;
  public final EntityInsertionAdapter<RemoteConfigurationValue> __insertionAdapterOfRemoteConfigurationValue;

  public ConfigurationDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    // Binds organizationId and date to the two placeholders in that order, binding a null field as
    // SQL NULL. INSERT OR REPLACE means a row that clashes with an existing one on a unique
    // constraint replaces it instead of failing.
    this.__insertionAdapterOfRemoteConfigurationKey = new EntityInsertionAdapter<RemoteConfigurationKey>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `configuration` (`organizationId`,`date`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, RemoteConfigurationKey entity) {
        if (entity.organizationId == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.organizationId);
        }
        if (entity.date == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.date);
        }
      }
    };
    // Same pattern for values: name, value and configurationId go to placeholders 1 to 3.
    this.__insertionAdapterOfRemoteConfigurationValue = new EntityInsertionAdapter<RemoteConfigurationValue>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `configuration_values` (`name`,`value`,`configurationId`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, RemoteConfigurationValue entity) {
        if (entity.name == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.name);
        }
        if (entity.value == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.value);
        }
        if (entity.configurationId == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.configurationId);
        }
      }
    };
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE  FROM configuration WHERE organizationId = ?";
        return _query;
      }
    };
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM configuration";
        return _query;
      }
    };
  }

  @Override
  public void saveKey(final RemoteConfigurationKey configuration) {
    this.__db.assertNotSuspendingTransaction();
    // The insert is kept only if setTransactionSuccessful runs. An exception from the adapter
    // skips that call, so endTransaction rolls the insert back.
    this.__db.beginTransaction();
    try {
      this.__insertionAdapterOfRemoteConfigurationKey.insert(configuration);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public void saveValues(final RemoteConfigurationValue... values) {
    this.__db.assertNotSuspendingTransaction();
    this.__db.beginTransaction();
    try {
      // The whole varargs array goes in one transaction: either every value is stored or, on an
      // exception, none is. An empty array commits nothing.
      this.__insertionAdapterOfRemoteConfigurationValue.insert(values);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public RemoteConfiguration getConfiguration(final String organizationId) {
    final String _sql = "SELECT * FROM configuration WHERE organizationId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, organizationId);
    this.__db.assertNotSuspendingTransaction();
    // One transaction covers both the configuration query and the values query, so the two reads
    // see the same data.
    this.__db.beginTransaction();
    try {
      final RemoteConfiguration _result;
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfOrganizationId = CursorUtil.getColumnIndexOrThrow(_cursor, "organizationId");
        final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
        final ArrayMap<String, ArrayList<RemoteConfigurationValue>> _collectionValues = new ArrayMap<String, ArrayList<RemoteConfigurationValue>>();
        // First pass: creates one empty list per distinct organization id among the rows. Repeated
        // ids share a single list.
        while (_cursor.moveToNext()) {
          final String _tmpKey;
          _tmpKey = _cursor.getString(_cursorIndexOfOrganizationId);
          if (_collectionValues.get(_tmpKey) == null) {
            _collectionValues.put(_tmpKey, new ArrayList<RemoteConfigurationValue>());
          }
        }
        // Rewinds the cursor so the first row can be read again after the relationship query has
        // run.
        _cursor.moveToPosition(-1);
        __fetchRelationshipconfigurationValuesAsesZaltarenSdkInternalRemoteConfigurationValue(_collectionValues);
        // Only the first row becomes the result. With no matching row the method returns null, not
        // an empty configuration.
        if (_cursor.moveToFirst()) {
          final RemoteConfigurationKey _tmpSource;
          // The key object is null only when organizationId and date are both NULL. If either is
          // non-null, a key is built with the other left null.
          if ( (! _cursor.isNull(_cursorIndexOfOrganizationId)) || (! _cursor.isNull(_cursorIndexOfDate))) {
            final String _tmpOrganizationId;
            if (_cursor.isNull(_cursorIndexOfOrganizationId)) {
              _tmpOrganizationId = null;
            } else {
              _tmpOrganizationId = _cursor.getString(_cursorIndexOfOrganizationId);
            }
            final String _tmpDate;
            if (_cursor.isNull(_cursorIndexOfDate)) {
              _tmpDate = null;
            } else {
              _tmpDate = _cursor.getString(_cursorIndexOfDate);
            }
            _tmpSource = new RemoteConfigurationKey(_tmpOrganizationId,_tmpDate);
          } else {
            _tmpSource = null;
          }
          final ArrayList<RemoteConfigurationValue> _tmpValuesCollection;
          final String _tmpKey_1;
          _tmpKey_1 = _cursor.getString(_cursorIndexOfOrganizationId);
          _tmpValuesCollection = _collectionValues.get(_tmpKey_1);
          // Falls back to an empty list, so a returned configuration never has null values.
          final ArrayList<RemoteConfigurationValue> _tmpValues = _tmpValuesCollection != null ? _tmpValuesCollection : new ArrayList<RemoteConfigurationValue>();
          _result = new RemoteConfiguration();
          _result.remoteConfiguration = _tmpSource;
          _result.values = _tmpValues;
        } else {
          _result = null;
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Fills each list in _map with the value rows whose configurationId equals that list's key; rows
   * for other ids are ignored. Keys are bound as query parameters, so a map larger than Room's
   * bind-parameter limit is split into chunks that are handled recursively. Each chunk holds the
   * same list objects, so rows added there also appear in the caller's map.
   */
  public final void __fetchRelationshipconfigurationValuesAsesZaltarenSdkInternalRemoteConfigurationValue(
      final ArrayMap<String, ArrayList<RemoteConfigurationValue>> _map) {
    final Set<String> __mapKeySet = _map.keySet();
    if (__mapKeySet.isEmpty()) {
      return;
    }
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      ArrayMap<String, ArrayList<RemoteConfigurationValue>> _tmpInnerMap = new ArrayMap<String, ArrayList<RemoteConfigurationValue>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      int _limit = RoomDatabase.MAX_BIND_PARAMETER_CNT;
      // Example: with a limit of 999 and 2000 keys, the loop sends chunks of 999 and 999, and the
      // remaining 2 keys are sent after the loop.
      while (_mapIndex < _map.size()) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _tmpIndex++;
        _mapIndex++;
        if (_tmpIndex == _limit) {
          __fetchRelationshipconfigurationValuesAsesZaltarenSdkInternalRemoteConfigurationValue(_tmpInnerMap);
          _tmpInnerMap = new ArrayMap<String, ArrayList<RemoteConfigurationValue>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      if(_tmpIndex > 0) {
        __fetchRelationshipconfigurationValuesAsesZaltarenSdkInternalRemoteConfigurationValue(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `name`,`value`,`configurationId` FROM `configuration_values` WHERE `configurationId` IN (");
    final int _inputSize = __mapKeySet.size();
    // Adds one placeholder per key; three keys give "IN (?,?,?)".
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : __mapKeySet) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "configurationId");
      // Without a configurationId column no row can be matched, so the lists are left as they
      // were.
      if (_itemKeyIndex == -1) {
        return;
      }
      // These fixed positions follow the column order written in the SELECT above.
      final int _cursorIndexOfName = 0;
      final int _cursorIndexOfValue = 1;
      final int _cursorIndexOfConfigurationId = 2;
      while(_cursor.moveToNext()) {
        final String _tmpKey;
        _tmpKey = _cursor.getString(_itemKeyIndex);
        final ArrayList<RemoteConfigurationValue> _tmpRelation = _map.get(_tmpKey);
        if (_tmpRelation != null) {
          final String _tmpName;
          if (_cursor.isNull(_cursorIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _cursor.getString(_cursorIndexOfName);
          }
          final String _tmpValue;
          if (_cursor.isNull(_cursorIndexOfValue)) {
            _tmpValue = null;
          } else {
            _tmpValue = _cursor.getString(_cursorIndexOfValue);
          }
          final String _tmpConfigurationId;
          if (_cursor.isNull(_cursorIndexOfConfigurationId)) {
            _tmpConfigurationId = null;
          } else {
            _tmpConfigurationId = _cursor.getString(_cursorIndexOfConfigurationId);
          }
          final RemoteConfigurationValue _item_1 = new RemoteConfigurationValue(_tmpName,_tmpValue,_tmpConfigurationId);
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }
}
