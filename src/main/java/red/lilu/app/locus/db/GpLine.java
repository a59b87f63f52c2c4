/*
 * Room entity for one track line: its geometry is stored as a BLOB through DbConverter, along with
 * an optional name and description.
 */
package red.lilu.app.locus.db;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import mil.nga.sf.LineString;

@Entity
public class GpLine {

    /**
     * The constructor leaves id at 0, so Room assigns the next id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;

    @ColumnInfo(typeAffinity = ColumnInfo.BLOB)
    public LineString geometry;

    @ColumnInfo
    public String name;

    @ColumnInfo
    public String description;

    public GpLine(LineString geometry, String name, String description) {
        this.geometry = geometry;
        this.name = name;
        this.description = description;
    }
}
