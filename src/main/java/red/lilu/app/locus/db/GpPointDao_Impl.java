/*
 * Carries out GpPointDao's SQL on the Room database for recorded fixes and places. Inserts and the
 * track-id update run in committed transactions. Deletes and the list queries compile SQL with one
 * placeholder per id, because the list length varies. Every read ends in the same helper, which
 * maps cursor rows into GpPoint objects while DbConverter decodes the geometry.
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

import mil.nga.sf.Point;

@SuppressWarnings({"unchecked", "deprecation"})
public final class GpPointDao_Impl implements GpPointDao {
  private final RoomDatabase __db;

  // The compiled insert, reused for every point in a batch.
  private final EntityInsertionAdapter<GpPoint> __insertionAdapterOfGpPoint;

  // Compiled once, then acquired and released around each use.
  private final SharedSQLiteStatement __preparedStmtOfSetTrackId;

  public GpPointDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGpPoint = new EntityInsertionAdapter<GpPoint>(__db) {
      @Override
      public String createQuery() {
        // nullif turns the id 0 of a new point into NULL, so SQLite generates one.
        return "INSERT OR REPLACE INTO `GpPoint` (`id`,`geometry`,`name`,`description`,`timestamp`,`altitude`,`accuracy`,`speed`,`bearing`,`lines_id`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GpPoint value) {
        // Positions 1 to 10 follow the column list, so changing the column order means changing
        // these binds too.
        stmt.bindLong(1, value.id);
        // The geometry is stored as DbConverter's bytes, or as NULL when the converter returns
        // null.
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
        stmt.bindLong(5, value.timestamp);
        stmt.bindDouble(6, value.altitude);
        stmt.bindDouble(7, value.accuracy);
        stmt.bindDouble(8, value.speed);
        stmt.bindDouble(9, value.bearing);
        stmt.bindLong(10, value.lines_id);
      }
    };
    this.__preparedStmtOfSetTrackId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE GpPoint SET lines_id = ? WHERE lines_id = 0";
      }
    };
  }

  @Override
  public List<Long> insert(final GpPoint... gpPoints) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns one row id per point, in argument order. For a point that replaced an existing
      // row, this is the id the point already had.
      List<Long> _result = __insertionAdapterOfGpPoint.insertAndReturnIdsList(gpPoints);
      // Marked successful only after all points are written, so an exception rolls back the whole
      // batch.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void setTrackId(final long id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetTrackId.acquire();
    // Every fix with lines_id 0 gets this id. For example, setTrackId(12) moves all loose fixes
    // into track 12, and queryLinePoints then returns nothing. Passing -1 would mark them as
    // places instead.
    _stmt.bindLong(1, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after the transaction so the shared statement can be acquired again.
      __preparedStmtOfSetTrackId.release(_stmt);
    }
  }

  @Override
  public List<GpPoint> queryWithLinesId(final List<Long> linesIds) {
    // Returns the points that belong to any of the listed tracks.
    return __query("SELECT * FROM GpPoint WHERE lines_id IN (", linesIds, ")");
  }

  @Override
  public List<GpPoint> query(final List<Long> linesIds, final List<Long> ids) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM GpPoint WHERE lines_id IN (");
    // Placeholders are built for both lists; for example, linesIds [5] and ids [8, 9] give
    // lines_id IN (?) OR id IN (?,?).
    StringUtil.appendPlaceholders(_stringBuilder, linesIds.size());
    _stringBuilder.append(") OR id IN (");
    StringUtil.appendPlaceholders(_stringBuilder, ids.size());
    _stringBuilder.append(")");
    // The argument count is the sum of both list sizes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_stringBuilder.toString(), linesIds.size() + ids.size());
    int _argIndex = 1;
    // Binding must follow the placeholders: track ids first, starting at position 1, then point
    // ids. In the example, 5 goes to 1, 8 to 2 and 9 to 3.
    for (Long _item : linesIds) {
      _statement.bindLong(_argIndex++, _item);
    }
    for (Long _item : ids) {
      _statement.bindLong(_argIndex++, _item);
    }
    return __query(_statement);
  }

  @Override
  public List<GpPoint> query(final List<Long> ids) {
    return __query("SELECT * FROM GpPoint WHERE id IN (", ids, ")");
  }

  @Override
  public List<GpPoint> queryPlace() {
    // Returns places only, the rows marked with lines_id -1.
    return __query(RoomSQLiteQuery.acquire("SELECT * FROM GpPoint WHERE lines_id = -1", 0));
  }

  @Override
  public List<GpPoint> queryPlace(final List<Long> ids) {
    return __query("SELECT * FROM GpPoint WHERE lines_id = -1 AND id IN (", ids, ")");
  }

  @Override
  public List<GpPoint> queryPlaceExclude(final List<Long> ids) {
    // Returns places that are not in the list; the lines_id test means recorded fixes are never
    // returned.
    return __query("SELECT * FROM GpPoint WHERE lines_id = -1 AND id NOT IN (", ids, ")");
  }

  @Override
  public List<GpPoint> queryLinePoints() {
    // There are no parameters, so the fixed query is acquired with 0 arguments.
    return __query(RoomSQLiteQuery.acquire("SELECT * FROM GpPoint WHERE lines_id = 0 ORDER BY id", 0));
  }

  @Override
  public void delete(final List<Long> ids) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM GpPoint WHERE id IN (");
    StringUtil.appendPlaceholders(_stringBuilder, ids.size());
    _stringBuilder.append(")");
    // Compiled on each call, since the placeholder count changes with ids.size().
    final SupportSQLiteStatement _stmt = __db.compileStatement(_stringBuilder.toString());
    int _argIndex = 1;
    for (Long _item : ids) {
      _stmt.bindLong(_argIndex++, _item);
    }
    __db.beginTransaction();
    try {
      // The number of deleted rows is ignored, and ids with no row are simply skipped.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // A query whose one list parameter fills the placeholders between prefix and suffix.
  private List<GpPoint> __query(final String prefix, final List<Long> ids, final String suffix) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append(prefix);
    // For example, queryPlace([4, 6]) yields AND id IN (?,?), with 4 at position 1 and 6 at
    // position 2.
    StringUtil.appendPlaceholders(_stringBuilder, ids.size());
    _stringBuilder.append(suffix);
    // Released in the finally block of the helper below, not here.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_stringBuilder.toString(), ids.size());
    int _argIndex = 1;
    for (Long _item : ids) {
      _statement.bindLong(_argIndex++, _item);
    }
    return __query(_statement);
  }

  private List<GpPoint> __query(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are found by name once, and a missing column throws before any row is
      // read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfGeometry = CursorUtil.getColumnIndexOrThrow(_cursor, "geometry");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfAltitude = CursorUtil.getColumnIndexOrThrow(_cursor, "altitude");
      final int _cursorIndexOfAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "accuracy");
      final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
      final int _cursorIndexOfBearing = CursorUtil.getColumnIndexOrThrow(_cursor, "bearing");
      final int _cursorIndexOfLinesId = CursorUtil.getColumnIndexOrThrow(_cursor, "lines_id");
      final List<GpPoint> _result = new ArrayList<GpPoint>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        // A NULL geometry column is passed to the converter as null.
        final Point _tmpGeometry = DbConverter.toPoint(_cursor.isNull(_cursorIndexOfGeometry) ? null : _cursor.getBlob(_cursorIndexOfGeometry));
        // Arguments must follow the constructor's parameter order. Altitude, accuracy, speed and
        // bearing are all doubles, so a swap among them still compiles.
        final GpPoint _item = new GpPoint(_tmpGeometry,
            _cursor.getString(_cursorIndexOfName),
            _cursor.getString(_cursorIndexOfDescription),
            _cursor.getLong(_cursorIndexOfTimestamp),
            _cursor.getDouble(_cursorIndexOfAltitude),
            _cursor.getDouble(_cursorIndexOfAccuracy),
            _cursor.getDouble(_cursorIndexOfSpeed),
            _cursor.getDouble(_cursorIndexOfBearing),
            _cursor.getLong(_cursorIndexOfLinesId));
        // The id is not a constructor argument, so it is assigned afterwards.
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query released on every path, including a throw while
      // reading.
      _cursor.close();
      _statement.release();
    }
  }
}
