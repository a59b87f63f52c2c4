package red.lilu.app.locus.tool;

import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;

import java.io.File;
import java.io.IOException;

import mil.nga.sf.Point;

import org.apache.commons.io.FileUtils;

import red.lilu.app.locus.db.GpLine;

/**
 * Small shared helpers: map rotation, tile numbers, sizes and KML.
 */
public class Promise {

    /**
     * osmdroid's Marker turns its icon counter-clockwise by the rotation it is given, while a
     * bearing counts clockwise from north.
     */
    public static float bearingToOsmdroidRotation(double bearing) {
        // A bearing of 90 (east) becomes a rotation of -90.
        return (float) -bearing;
    }

    /**
     * @return {x, y} of the slippy-map tile holding the point at that zoom, as osmdroid numbers them
     */
    public static int[] getTileNumber(double lon, double lat, int zoom) {
        // Tile indices run from 0 to 2^zoom - 1, so 0 to 3 at zoom 2. zoom must stay below 31 or 1
        // << zoom overflows.
        int max = (1 << zoom) - 1;
        double latRad = Math.toRadians(lat);
        // For example, lon 0 and lat 0 at zoom 1 give x = 1, y = 1.
        int x = (int) Math.floor((lon + 180) / 360 * (1 << zoom));
        int y = (int) Math.floor((1 - Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI) / 2 * (1 << zoom));
        // Clamping keeps lon 180 and latitudes beyond the Mercator limit (about ±85.05°) on the
        // edge tiles instead of off the grid.
        return new int[]{Math.max(0, Math.min(max, x)), Math.max(0, Math.min(max, y))};
    }

    /**
     * @return e.g. "1.2 MB"
     */
    public static String humanReadableByteCount(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        // exp is the whole power of 1024, so 1536 bytes gives exp 1 and "1.5 KB". Long.MAX_VALUE
        // reaches exp 6, the last letter E.
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        // String.format uses the default locale, so the decimal mark may be a comma.
        return String.format("%.1f %sB", bytes / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1));
    }

    /**
     * Writes the track as a KML document: its name, description and line as lon,lat coordinates.
     */
    public static void googleKml(File file, GpLine line) throws IOException {
        Escaper escaper = XmlEscapers.xmlContentEscaper();
        StringBuilder coordinates = new StringBuilder();
        for (Point point : line.geometry.getPoints()) {
            // KML lists each point as longitude,latitude, separated by whitespace. trim drops the
            // last space.
            coordinates.append(point.getX()).append(',').append(point.getY()).append(' ');
        }
        // String.valueOf writes a null name or description as the text "null".
        String name = escaper.escape(String.valueOf(line.name));
        String description = escaper.escape(String.valueOf(line.description));
        String kml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>\n"
                + "<name>" + name + "</name>\n<description>" + description + "</description>\n"
                + "<Placemark>\n<name>" + name + "</name>\n<description>" + description + "</description>\n"
                + "<LineString>\n<coordinates>" + coordinates.toString().trim() + "</coordinates>\n</LineString>\n"
                + "</Placemark>\n</Document>\n</kml>\n";
        // Any existing file is replaced with this content.
        FileUtils.writeStringToFile(file, kml, "UTF-8");
    }
}
