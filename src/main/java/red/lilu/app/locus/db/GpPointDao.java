package red.lilu.app.locus.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface GpPointDao {
    /**
     * REPLACE lets a place be edited by inserting it again with its id set.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    List<Long> insert(GpPoint... gpPoints);

    /**
     * An empty list matches no point.
     */
    @Query("SELECT * FROM GpPoint WHERE lines_id IN (:linesIds)")
    List<GpPoint> queryWithLinesId(List<Long> linesIds);

    /**
     * Returns the points of the given tracks plus the given single points. An empty list simply
     * adds no matches for its half.
     */
    @Query("SELECT * FROM GpPoint WHERE lines_id IN (:linesIds) OR id IN (:ids)")
    List<GpPoint> query(List<Long> linesIds, List<Long> ids);

    @Query("SELECT * FROM GpPoint WHERE id IN (:ids)")
    List<GpPoint> query(List<Long> ids);

    @Query("SELECT * FROM GpPoint WHERE lines_id = -1")
    List<GpPoint> queryPlace();

    @Query("SELECT * FROM GpPoint WHERE lines_id = -1 AND id IN (:ids)")
    List<GpPoint> queryPlace(List<Long> ids);

    /**
     * An empty list excludes nothing and returns every place.
     */
    @Query("SELECT * FROM GpPoint WHERE lines_id = -1 AND id NOT IN (:ids)")
    List<GpPoint> queryPlaceExclude(List<Long> ids);

    /**
     * Deletes by id alone, so it removes fixes and track points as well as places.
     */
    @Query("DELETE FROM GpPoint WHERE id IN (:ids)")
    void delete(List<Long> ids);

    /**
     * Recorded fixes not yet in a track, in recording order.
     */
    @Query("SELECT * FROM GpPoint WHERE lines_id = 0 ORDER BY id")
    List<GpPoint> queryLinePoints();

    /**
     * The recorded fixes not yet in a track join the track with this id.
     */
    @Query("UPDATE GpPoint SET lines_id = :id WHERE lines_id = 0")
    void setTrackId(long id);
}
