/*
 * Lets Room store Point and LineString geometries in BLOB columns. Values are encoded in the
 * GeoPackage geometry format with spatial reference 4326, WGS 84 longitude and latitude, and
 * decoded back the same way. The four public converters only pick the type and delegate to the two
 * private helpers.
 */
package red.lilu.app.locus.db;

import androidx.room.TypeConverter;

import java.io.IOException;

import mil.nga.geopackage.geom.GeoPackageGeometryData;
import mil.nga.sf.Geometry;
import mil.nga.sf.LineString;
import mil.nga.sf.Point;

public class DbConverter {

    private static Geometry bytesToGeometry(byte[] bytes) {
        // A null column reads back as a null geometry.
        if (bytes == null) {
            return null;
        }
        GeoPackageGeometryData geoPackageGeometryData = new GeoPackageGeometryData(4326);
        geoPackageGeometryData.fromBytes(bytes);
        return geoPackageGeometryData.getGeometry();
    }

    private static byte[] geometryToBytes(Geometry geometry) {
        GeoPackageGeometryData geoPackageGeometryData = new GeoPackageGeometryData(4326);
        geoPackageGeometryData.setGeometry(geometry);
        try {
            // If encoding fails, the error is printed and null is returned for the column value.
            return geoPackageGeometryData.toBytes();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @TypeConverter
    public static Point toPoint(byte[] value) {
        // The cast assumes the column holds a point. A BLOB holding any other geometry would throw
        // ClassCastException here.
        return (Point) bytesToGeometry(value);
    }

    @TypeConverter
    public static byte[] toBytes(Point point) {
        return geometryToBytes(point);
    }

    @TypeConverter
    public static LineString toLineString(byte[] value) {
        return (LineString) bytesToGeometry(value);
    }

    @TypeConverter
    public static byte[] toBytes(LineString lineString) {
        return geometryToBytes(lineString);
    }
}
