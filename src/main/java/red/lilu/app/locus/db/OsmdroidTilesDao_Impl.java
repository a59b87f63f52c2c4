/*
 * Implements the tiles DAO: an INSERT OR REPLACE statement is bound from the entity and run inside
 * a transaction, and the new row id is returned.
 */
package red.lilu.app.locus.db;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
public final class OsmdroidTilesDao_Impl implements OsmdroidTilesDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<OsmdroidTiles> __insertionAdapterOfOsmdroidTiles;

  public OsmdroidTilesDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfOsmdroidTiles = new EntityInsertionAdapter<OsmdroidTiles>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `tiles`(`key`,`provider`,`tile`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OsmdroidTiles value) {
        // Values are bound by position, 1 key, 2 provider and 3 tile, to match the placeholders; a
        // null field binds SQL NULL, which the NOT NULL key and provider columns reject.
        if (value.key == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.key);
        }
        if (value.provider == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.provider);
        }
        if (value.tile == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindBlob(3, value.tile);
        }
      }
    };
  }

  @Override
  public long insert(OsmdroidTiles osmdroidTiles) {
    // The insert commits only if it returns normally; an exception skips setTransactionSuccessful,
    // so endTransaction rolls it back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfOsmdroidTiles.insertAndReturnId(osmdroidTiles);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }
}
