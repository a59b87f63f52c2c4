/*
 * Room data-access code for the Tag table, where each row pairs a point id with one tag string, so
 * a point with three tags has three rows. Writes run inside explicit transactions, and reads go
 * through one helper that drains a single-column cursor. Each method asserts that no suspending
 * transaction is active before it touches the database.
 */
package red.lilu.app.locus.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Works with the Tag table as Db_Impl creates it, whose point column is `id`.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TagDao_Impl implements TagDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Tag> __insertionAdapterOfTag;

  public TagDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR IGNORE skips a row that breaks a table constraint instead of failing the whole
    // batch, and bind fills the two placeholders in column order, id then tag.
    this.__insertionAdapterOfTag = new EntityInsertionAdapter<Tag>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR IGNORE INTO `Tag` (`id`,`tag`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Tag value) {
        stmt.bindLong(1, value.id);
        stmt.bindString(2, value.tag);
      }
    };
  }

  @Override
  public List<Long> insert(final Tag... tags) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The list holds one SQLite row id per Tag passed, in the same order; that is not the point
      // id.
      List<Long> _result = __insertionAdapterOfTag.insertAndReturnIdsList(tags);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<Long> idList) {
    __db.assertNotSuspendingTransaction();
    // One ? is appended per id, so two ids give DELETE FROM tag WHERE id IN (?,?), and every row
    // of each listed point goes.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM tag WHERE id IN (");
    StringUtil.appendPlaceholders(_stringBuilder, idList.size());
    _stringBuilder.append(")");
    final SupportSQLiteStatement _stmt = __db.compileStatement(_stringBuilder.toString());
    int _argIndex = 1;
    for (Long _item : idList) {
      // A null element fails here when it is unboxed for bindLong.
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
  public List<String> query() {
    // GROUP BY collapses a tag shared by several points, so each distinct tag comes back once, in
    // sorted order.
    return __queryTags(RoomSQLiteQuery.acquire("SELECT tag FROM tag GROUP BY tag ORDER BY tag", 0));
  }

  @Override
  public List<String> query(final Long id) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT tag FROM tag WHERE id=?", 1);
    // id is unboxed, so it must not be null; with no ORDER BY, the tags come back in whatever
    // order SQLite scans them.
    _statement.bindLong(1, id);
    return __queryTags(_statement);
  }

  @Override
  public List<Long> query(final List<String> tagList) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT id FROM tag WHERE tag IN (");
    StringUtil.appendPlaceholders(_stringBuilder, tagList.size());
    _stringBuilder.append(")");
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_stringBuilder.toString(), tagList.size());
    int _argIndex = 1;
    for (String _item : tagList) {
      _statement.bindString(_argIndex++, _item);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // With no DISTINCT, a point carrying two of the listed tags appears twice in the result.
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(_cursor.getLong(0));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Reads column 0 of each row, then closes the cursor and releases the pooled statement even on
  // error, so a caller must not reuse the statement.
  private List<String> __queryTags(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(_cursor.getString(0));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
