/*
 * One row per point and tag text; the pair forms the key, so a point cannot carry the same tag
 * twice.
 */
package red.lilu.app.locus.db;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;

@Entity(tableName = "tag", primaryKeys = {"gp_point_id", "tag"})
public class Tag {

    @NonNull
    @ColumnInfo(name = "gp_point_id")
    public Long id;

    @NonNull
    @ColumnInfo(name = "tag")
    public String tag;

    public Tag(Long id, String tag) {
        this.id = id;
        this.tag = tag;
    }
}
