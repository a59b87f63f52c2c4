/*
 * Provides one shared Room database for map tiles, kept as a file in the app's external downloads
 * folder and upgraded from version 1 by the migration below. getDb builds it on first use, and
 * later calls return the same instance.
 */
package red.lilu.app.locus.db;

import android.content.Context;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@Database(entities = {OsmdroidTiles.class}, version = 2, exportSchema = true)
public abstract class OsmdroidDb extends RoomDatabase {
    private static final String DATABASE_NAME = "tiles.sqlite";
    // Volatile, so a thread that sees a non-null value also sees a fully built database; the
    // unlocked first check in getDb relies on this.
    private static volatile OsmdroidDb INSTANCE;

    // Moves the primary key to (key, provider) so the same key can exist for several providers.
    // SQLite cannot change a primary key in place, so the table is copied into a new one.
    static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE `tiles_new` (`key` INTEGER NOT NULL, `provider` TEXT NOT NULL, `tile` BLOB, PRIMARY KEY(`key`, `provider`))");
            database.execSQL("INSERT INTO `tiles_new` (`key`, `provider`, `tile`) SELECT `key`, `provider`, `tile` FROM `tiles`");
            database.execSQL("DROP TABLE `tiles`");
            database.execSQL("ALTER TABLE `tiles_new` RENAME TO `tiles`");
        }
    };

    public static OsmdroidDb getDb(final Context context) {
        // The second null check inside the lock stops two threads that both passed the first check
        // from building two databases.
        if (INSTANCE == null) {
            synchronized (OsmdroidDb.class) {
                if (INSTANCE == null) {
                    String path = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                    INSTANCE = Room.databaseBuilder(context, OsmdroidDb.class, path + "/" + DATABASE_NAME)
                            .addMigrations(MIGRATION_1_2)
                            .setJournalMode(JournalMode.TRUNCATE)
                            .build();
                }
            }
        }
        return INSTANCE;
    }

    public abstract OsmdroidTilesDao tilesDao();
}
