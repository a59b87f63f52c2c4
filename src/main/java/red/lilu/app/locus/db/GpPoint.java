package red.lilu.app.locus.db;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import mil.nga.sf.Point;

/**
 * One point: a recorded fix (lines_id 0 until it joins a track, then the track's id) or a place
 * (lines_id -1).
 */
@Entity
public class GpPoint {

    /**
     * Leave 0 on new objects so SQLite assigns the id; a set id makes insert replace that row.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;

    /**
     * Stored through DbConverter; x is the longitude, y the latitude.
     */
    @ColumnInfo(typeAffinity = ColumnInfo.BLOB)
    public Point geometry;

    @ColumnInfo
    public String name;

    @ColumnInfo
    public String description;

    @ColumnInfo
    public long timestamp;

    @ColumnInfo
    public double altitude;

    @ColumnInfo
    public double accuracy;

    @ColumnInfo
    public double speed;

    @ColumnInfo
    public double bearing;

    /**
     * Queries pick places by -1 and loose fixes by 0, so neither value may serve as a track id.
     */
    @ColumnInfo
    public long lines_id;

    /**
     * id is not a parameter; it stays 0 until SQLite assigns it or a query sets it.
     */
    public GpPoint(Point geometry, String name, String description, long timestamp, double altitude, double accuracy, double speed, double bearing, long lines_id) {
        this.geometry = geometry;
        this.name = name;
        this.description = description;
        this.timestamp = timestamp;
        this.altitude = altitude;
        this.accuracy = accuracy;
        this.speed = speed;
        this.bearing = bearing;
        this.lines_id = lines_id;
    }
}
