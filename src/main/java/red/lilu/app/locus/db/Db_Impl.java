/*
 * Implements the abstract Db for Room. It builds an SQLite open helper whose delegate creates the
 * GpPoint, GpLine and Tag tables plus Room's master table on a new file. After migrations the
 * delegate compares each table on disk with the expected columns and keys, and fails on any
 * mismatch. It also lists the observed tables for change notification and empties all three tables
 * on request. The three DAOs are created lazily, each at most once, and shared.
 */
package red.lilu.app.locus.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class Db_Impl extends Db {
  // Each DAO field is volatile so that the unlocked null check in its getter sees a fully built
  // instance written by another thread.
  private volatile GpPointDao _gpPointDao;

  private volatile GpLineDao _gpLineDao;

  private volatile TagDao _tagDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The version 2 given to the delegate must equal the @Database version in Db. RoomOpenHelper
    // compares the two hash strings passed at the end with the value stored in room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Runs only when the file has no schema yet. The columns here mirror the TableInfo built
        // in validateMigration, so a change to either must be made in both.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `GpPoint` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `geometry` BLOB, `name` TEXT, `description` TEXT, `timestamp` INTEGER NOT NULL, `altitude` REAL NOT NULL, `accuracy` REAL NOT NULL, `speed` REAL NOT NULL, `bearing` REAL NOT NULL, `lines_id` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `GpLine` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `geometry` BLOB, `name` TEXT, `description` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Tag` (`id` INTEGER NOT NULL, `tag` TEXT NOT NULL, PRIMARY KEY(`id`, `tag`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The identity string written here must stay equal to the first hash passed to
        // RoomOpenHelper below, or later opens treat the schema as changed.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b7be182bb55c26073624fc55a3abe544')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Removes only the three entity tables and leaves room_master_table in place.
        _db.execSQL("DROP TABLE IF EXISTS `GpPoint`");
        _db.execSQL("DROP TABLE IF EXISTS `GpLine`");
        _db.execSQL("DROP TABLE IF EXISTS `Tag`");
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
        // mDatabase is set before the invalidation tracker is initialised, and user callbacks run
        // last so that they see a ready database.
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
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Each Column gives the name, type, NOT NULL flag and primary key position. For example,
        // id is INTEGER, not null and the first key column. Any difference from the table on disk
        // throws, so MIGRATION_1_2 must create Tag exactly as createAllTables does.
        final HashMap<String, TableInfo.Column> _columnsGpPoint = new HashMap<String, TableInfo.Column>(10);
        _columnsGpPoint.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsGpPoint.put("geometry", new TableInfo.Column("geometry", "BLOB", false, 0));
        _columnsGpPoint.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsGpPoint.put("description", new TableInfo.Column("description", "TEXT", false, 0));
        _columnsGpPoint.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0));
        _columnsGpPoint.put("altitude", new TableInfo.Column("altitude", "REAL", true, 0));
        _columnsGpPoint.put("accuracy", new TableInfo.Column("accuracy", "REAL", true, 0));
        _columnsGpPoint.put("speed", new TableInfo.Column("speed", "REAL", true, 0));
        _columnsGpPoint.put("bearing", new TableInfo.Column("bearing", "REAL", true, 0));
        _columnsGpPoint.put("lines_id", new TableInfo.Column("lines_id", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGpPoint = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGpPoint = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGpPoint = new TableInfo("GpPoint", _columnsGpPoint, _foreignKeysGpPoint, _indicesGpPoint);
        final TableInfo _existingGpPoint = TableInfo.read(_db, "GpPoint");
        // TableInfo.read reflects the table actually on disk, so this catches a migration that
        // left a column or key different.
        if (! _infoGpPoint.equals(_existingGpPoint)) {
          throw new IllegalStateException("Migration didn't properly handle GpPoint(red.lilu.app.locus.db.GpPoint).\n"
                  + " Expected:\n" + _infoGpPoint + "\n"
                  + " Found:\n" + _existingGpPoint);
        }
        final HashMap<String, TableInfo.Column> _columnsGpLine = new HashMap<String, TableInfo.Column>(4);
        _columnsGpLine.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsGpLine.put("geometry", new TableInfo.Column("geometry", "BLOB", false, 0));
        _columnsGpLine.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsGpLine.put("description", new TableInfo.Column("description", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGpLine = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGpLine = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGpLine = new TableInfo("GpLine", _columnsGpLine, _foreignKeysGpLine, _indicesGpLine);
        final TableInfo _existingGpLine = TableInfo.read(_db, "GpLine");
        if (! _infoGpLine.equals(_existingGpLine)) {
          throw new IllegalStateException("Migration didn't properly handle GpLine(red.lilu.app.locus.db.GpLine).\n"
                  + " Expected:\n" + _infoGpLine + "\n"
                  + " Found:\n" + _existingGpLine);
        }
        final HashMap<String, TableInfo.Column> _columnsTag = new HashMap<String, TableInfo.Column>(2);
        _columnsTag.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        // Tag has a composite key, with id at position 1 and tag at position 2, matching PRIMARY
        // KEY(`id`, `tag`).
        _columnsTag.put("tag", new TableInfo.Column("tag", "TEXT", true, 2));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTag = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTag = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTag = new TableInfo("Tag", _columnsTag, _foreignKeysTag, _indicesTag);
        final TableInfo _existingTag = TableInfo.read(_db, "Tag");
        if (! _infoTag.equals(_existingTag)) {
          throw new IllegalStateException("Migration didn't properly handle Tag(red.lilu.app.locus.db.Tag).\n"
                  + " Expected:\n" + _infoTag + "\n"
                  + " Found:\n" + _existingTag);
        }
      }
    }, "b7be182bb55c26073624fc55a3abe544", "632b83d52d436965e298f857808d4173");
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
    // These three tables are the ones whose writes notify observers; there are no shadow tables or
    // views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "GpPoint","GpLine","Tag");
  }

  @Override
  public void clearAllTables() {
    // The call refuses to run on the main thread because the deletes, checkpoint and VACUUM all
    // block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The three deletes commit together or not at all.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `GpPoint`");
      _db.execSQL("DELETE FROM `GpLine`");
      _db.execSQL("DELETE FROM `Tag`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Checkpoints the WAL so the deletions reach the main file before VACUUM. VACUUM is skipped
      // while an outer transaction is still open, because SQLite cannot vacuum inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public GpPointDao gpPointDao() {
    // The fast path returns without locking once the DAO exists. Inside the lock the check is
    // repeated so two racing threads never build two instances.
    if (_gpPointDao != null) {
      return _gpPointDao;
    } else {
      synchronized(this) {
        if(_gpPointDao == null) {
          _gpPointDao = new GpPointDao_Impl(this);
        }
        return _gpPointDao;
      }
    }
  }

  @Override
  public GpLineDao gpLineDao() {
    if (_gpLineDao != null) {
      return _gpLineDao;
    } else {
      synchronized(this) {
        if(_gpLineDao == null) {
          _gpLineDao = new GpLineDao_Impl(this);
        }
        return _gpLineDao;
      }
    }
  }

  @Override
  public TagDao tagDao() {
    if (_tagDao != null) {
      return _tagDao;
    } else {
      synchronized(this) {
        if(_tagDao == null) {
          _tagDao = new TagDao_Impl(this);
        }
        return _tagDao;
      }
    }
  }
}
