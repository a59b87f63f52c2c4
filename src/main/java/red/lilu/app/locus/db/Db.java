/*
 * Declares the Room database of points, lines and tags at schema version 2, with geometry columns
 * converted through DbConverter. getDb hands out a single shared instance to all callers.
 */
package red.lilu.app.locus.db;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@Database(entities = {GpPoint.class, GpLine.class, Tag.class}, version = 2)
@TypeConverters({DbConverter.class})
public abstract class Db extends RoomDatabase {
    private static final String DATABASE_NAME = "db.sqlite";
    private static volatile Db INSTANCE;

    // Upgrades version 1 files by adding the Tag table. Its columns and key must match the Tag
    // schema Room checks at version 2, or opening the database fails.
    private static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE `Tag` (`id` INTEGER not null,  `tag` TEXT not null, PRIMARY KEY(`id`, `tag`))");
        }
    };


    // Double-checked locking on the volatile INSTANCE builds the database only once, even when
    // several threads call together. Later calls ignore the context they pass.
    public static Db getDb(Context context) {
        if (INSTANCE == null) {
            synchronized (Db.class) {
                if (INSTANCE == null) {
                    INSTANCE = Room.databaseBuilder(context, Db.class, DATABASE_NAME).addMigrations(MIGRATION_1_2).build();
                }
            }
        }
        return INSTANCE;
    }

    public abstract GpPointDao gpPointDao();

    public abstract GpLineDao gpLineDao();

    public abstract TagDao tagDao();
}
