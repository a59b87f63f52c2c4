/*
 * Room queries over GpLine rows. They insert lines, list all lines or those with given ids, delete
 * by id, list lines outside an id set, and rename one line.
 */
package red.lilu.app.locus.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface GpLineDao {
    /**
     * Returns the new row ids in argument order, which is why Version1Task takes index 0 for its
     * single line.
     */
    @Insert
    List<Long> insert(GpLine... gpLines);

    @Query("SELECT * FROM GpLine")
    List<GpLine> query();

    @Query("SELECT * FROM GpLine WHERE id IN (:ids)")
    List<GpLine> query(List<Long> ids);

    @Query("DELETE FROM GpLine WHERE id IN (:ids)")
    void delete(List<Long> ids);

    @Query("SELECT * FROM GpLine WHERE id NOT IN (:ids)")
    List<GpLine> queryExclude(List<Long> ids);

    /**
     * Returns how many rows changed, which is 0 when no row has that id.
     */
    @Query("UPDATE GpLine SET name=:name, description=:description WHERE id=:id")
    int update(Long id, String name, String description);
}
