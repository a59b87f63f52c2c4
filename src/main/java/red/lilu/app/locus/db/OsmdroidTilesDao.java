/*
 * Stores one tile row, replacing any row with the same key and provider.
 */
package red.lilu.app.locus.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;

@Dao
public interface OsmdroidTilesDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(OsmdroidTiles osmdroidTiles);
}
