/*
 * Concrete database behind OsmdroidDb. It opens the SQLite file through an open helper whose
 * delegate creates the version-2 tiles table, checks that table after migrations and sets up
 * change tracking on open. It also provides a full wipe of the tiles and a lazily created tiles
 * DAO.
 */
package red.lilu.app.locus.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class OsmdroidDb_Impl extends OsmdroidDb {
  private volatile OsmdroidTilesDao _osmdroidTilesDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tiles` (`key` INTEGER NOT NULL, `provider` TEXT NOT NULL, `tile` BLOB, PRIMARY KEY(`key`, `provider`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed row 42 stores the schema identity hash; RoomOpenHelper compares it with the
        // hash given below on later opens, so a changed schema without a version bump is detected.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd8f5f39aa58f9571f2757a6c7ed7af48')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `tiles`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database handle is stored and change tracking prepared before any user callback sees
        // the database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes full-text sync triggers before migrations run; the schema shown has no full-text
        // tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // After a migration, the tiles table read back from SQLite must match this exactly: key as
        // a non-null INTEGER in the first primary-key position, provider as a non-null TEXT in the
        // second, tile as a nullable BLOB, with no foreign keys or indices. Any difference throws
        // IllegalStateException.
        final HashMap<String, TableInfo.Column> _columnsTiles = new HashMap<String, TableInfo.Column>(3);
        _columnsTiles.put("key", new TableInfo.Column("key", "INTEGER", true, 1));
        _columnsTiles.put("provider", new TableInfo.Column("provider", "TEXT", true, 2));
        _columnsTiles.put("tile", new TableInfo.Column("tile", "BLOB", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTiles = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTiles = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTiles = new TableInfo("tiles", _columnsTiles, _foreignKeysTiles, _indicesTiles);
        final TableInfo _existingTiles = TableInfo.read(_db, "tiles");
        if (! _infoTiles.equals(_existingTiles)) {
          throw new IllegalStateException("Migration didn't properly handle tiles(red.lilu.app.locus.db.OsmdroidTiles).\n"
                  + " Expected:\n" + _infoTiles + "\n"
                  + " Found:\n" + _existingTiles);
        }
      }
    }, "d8f5f39aa58f9571f2757a6c7ed7af48", "682043358e10dc92bcd8a240730b03d4");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only the tiles table is watched for changes, with no shadow tables or views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "tiles");
  }

  @Override
  public void clearAllTables() {
    // Wiping throws if it is called on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `tiles`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint and VACUUM run after the delete commits, to return freed space to the file.
      // VACUUM is skipped while an outer transaction is still open, because SQLite cannot vacuum
      // inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public OsmdroidTilesDao tilesDao() {
    // Creates one DAO per database object on first use: the unlocked check serves later calls, and
    // the check under the lock keeps two threads from creating two instances.
    if (_osmdroidTilesDao != null) {
      return _osmdroidTilesDao;
    } else {
      synchronized(this) {
        if(_osmdroidTilesDao == null) {
          _osmdroidTilesDao = new OsmdroidTilesDao_Impl(this);
        }
        return _osmdroidTilesDao;
      }
    }
  }
}
