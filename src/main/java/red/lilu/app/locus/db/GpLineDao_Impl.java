/*
 * Runs the track table's SQL against the Room database: it inserts tracks with generated ids,
 * renames them, and deletes or loads them by id list. Writes open a transaction and commit only
 * when the statement succeeds. Reads build a RoomSQLiteQuery, either fixed or with one placeholder
 * per id, and turn each cursor row into a GpLine whose geometry DbConverter decodes. The two
 * __query helpers split that work: one builds and binds the id list, the other executes the query,
 * maps the rows and releases the statement.
 */
package red.lilu.app.locus.db;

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

import mil.nga.sf.LineString;

@SuppressWarnings({"unchecked", "deprecation"})
public final class GpLineDao_Impl implements GpLineDao {
  private final RoomDatabase __db;

  // Holds the compiled insert and binds one GpLine into it per row.
  private final EntityInsertionAdapter<GpLine> __insertionAdapterOfGpLine;

  // Shared so that repeated updates reuse one compiled statement; each use must acquire it and
  // release it afterwards.
  private final SharedSQLiteStatement __preparedStmtOfUpdate;

  public GpLineDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGpLine = new EntityInsertionAdapter<GpLine>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL so that SQLite generates one. OR ABORT makes a row
        // whose id is already in the table fail instead of replacing the existing row.
        return "INSERT OR ABORT INTO `GpLine` (`id`,`geometry`,`name`,`description`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GpLine value) {
        // Bind positions 1 to 4 follow the column list above: id, geometry, name, description.
        stmt.bindLong(1, value.id);
        // The geometry is stored as the bytes DbConverter produces, and a null result is stored as
        // NULL.
        final byte[] _tmp = DbConverter.toBytes(value.geometry);
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindBlob(2, _tmp);
        }
        if (value.name == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.name);
        }
        if (value.description == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.description);
        }
      }
    };
    this.__preparedStmtOfUpdate = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE GpLine SET name=?, description=? WHERE id=?";
      }
    };
  }

  @Override
  public List<Long> insert(final GpLine... gpLines) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the new row ids in the order of gpLines. An exception leaves the transaction
      // unmarked, so endTransaction rolls back the whole batch.
      List<Long> _result = __insertionAdapterOfGpLine.insertAndReturnIdsList(gpLines);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(final Long id, final String name, final String description) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdate.acquire();
    if (name == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, name);
    }
    if (description == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, description);
    }
    // id is unboxed here, so a null id throws NullPointerException before any SQL runs.
    _stmt.bindLong(3, id);
    __db.beginTransaction();
    try {
      // The result is the number of rows changed: 1 for an existing id, 0 if no track has that id.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // Released after the transaction ends, so the next caller can reuse the shared statement.
      __preparedStmtOfUpdate.release(_stmt);
    }
  }

  @Override
  public void delete(final List<Long> ids) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM GpLine WHERE id IN (");
    // One placeholder per id; for example, ids [3, 7] give IN (?,?), with 3 bound at position 1
    // and 7 at position 2.
    StringUtil.appendPlaceholders(_stringBuilder, ids.size());
    _stringBuilder.append(")");
    // Compiled on each call rather than shared, because the number of placeholders depends on the
    // list size.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_stringBuilder.toString());
    int _argIndex = 1;
    for (Long _item : ids) {
      _stmt.bindLong(_argIndex++, _item);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<GpLine> query() {
    // With no arguments, this returns every track.
    return __query(RoomSQLiteQuery.acquire("SELECT * FROM GpLine", 0));
  }

  @Override
  public List<GpLine> query(final List<Long> ids) {
    return __query("SELECT * FROM GpLine WHERE id IN (", ids);
  }

  @Override
  public List<GpLine> queryExclude(final List<Long> ids) {
    // Returns the tracks whose id is not in the list.
    return __query("SELECT * FROM GpLine WHERE id NOT IN (", ids);
  }

  private List<GpLine> __query(final String prefix, final List<Long> ids) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append(prefix);
    StringUtil.appendPlaceholders(_stringBuilder, ids.size());
    _stringBuilder.append(")");
    // The argument count matches the placeholders, and the helper below releases the statement.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_stringBuilder.toString(), ids.size());
    int _argIndex = 1;
    for (Long _item : ids) {
      _statement.bindLong(_argIndex++, _item);
    }
    return __query(_statement);
  }

  private List<GpLine> __query(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    // false means the cursor is not copied; null means there is no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop, and a missing column throws.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfGeometry = CursorUtil.getColumnIndexOrThrow(_cursor, "geometry");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final List<GpLine> _result = new ArrayList<GpLine>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        // A NULL geometry column reaches the converter as null.
        final LineString _tmpGeometry = DbConverter.toLineString(_cursor.isNull(_cursorIndexOfGeometry) ? null : _cursor.getBlob(_cursorIndexOfGeometry));
        final GpLine _item = new GpLine(_tmpGeometry, _cursor.getString(_cursorIndexOfName), _cursor.getString(_cursorIndexOfDescription));
        // The id is not a constructor argument, so it is set after construction.
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query released on every path, which returns the query object
      // to Room's pool.
      _cursor.close();
      _statement.release();
    }
  }
}
