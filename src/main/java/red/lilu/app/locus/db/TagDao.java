/*
 * Reads, adds and removes tags, which are keyed by point id.
 */
package red.lilu.app.locus.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface TagDao {
    @Query("SELECT tag FROM tag GROUP BY tag ORDER BY tag")
    List<String> query();

    @Query("SELECT tag FROM tag WHERE gp_point_id=:id")
    List<String> query(Long id);

    /**
     * Returns the ids of points carrying any listed tag; a point with two matching tags appears
     * twice.
     */
    @Query("SELECT gp_point_id FROM tag WHERE tag IN (:tagList)")
    List<Long> query(List<String> tagList);

    /**
     * Pairs that already exist are skipped.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    List<Long> insert(Tag... tags);

    @Query("DELETE FROM tag WHERE gp_point_id IN (:idList)")
    void delete(List<Long> idList);
}
