/*
 * JUnit tests of the tool helpers, run without Robolectric. They check the conversion between
 * WGS-84 and GCJ-02 coordinates inside and outside China, and slippy-map tile numbers from Promise
 * against fixed values and osmdroid's TileSystemWebMercator. They also check the
 * bearing-to-rotation mapping, the readable byte counts and a KML file written by Promise, parsed
 * back with the JDK's DOM parser.
 */
package red.lilu.app.locus.tool;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osmdroid.util.TileSystemWebMercator;
import org.w3c.dom.Document;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import mil.nga.sf.LineString;
import mil.nga.sf.Point;
import red.lilu.app.locus.db.GpLine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ToolTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static double metres(double[] a, double[] b) {
        // A flat-earth distance: 111320 metres per degree, with the longitude difference scaled by
        // the cosine of a's latitude. For example, 0.001 degrees of latitude gives about 111
        // metres, which is accurate enough at these offsets.
        return Math.hypot((a[0] - b[0]) * 111320 * Math.cos(Math.toRadians(a[1])), (a[1] - b[1]) * 111320);
    }

    @Test
    public void gcjOffsetsChinaOnlyAndComesBack() {
        double[][] china = {{116.391, 39.907}, {121.47, 31.23}, {87.6, 43.8}, {91.1, 29.65}, {126.6, 45.75}, {110.3, 20.0}};
        for (double[] wgs : china) {
            double[] gcj = ChinaCoordinateTransformUtil.wgs84ToGcj02(wgs[0], wgs[1]);
            // Every sample point must move more than 50 metres into GCJ-02, and converting it back
            // must land within 1 metre of the start, so the reverse conversion only has to be
            // close, not exact.
            assertTrue(metres(wgs, gcj) > 50);
            assertTrue(metres(wgs, ChinaCoordinateTransformUtil.gcj02ToWgs84(gcj[0], gcj[1])) < 1);
        }
        double beijing = metres(china[0], ChinaCoordinateTransformUtil.wgs84ToGcj02(116.391, 39.907));
        assertTrue(String.valueOf(beijing), beijing > 100 && beijing < 1000);
        for (double[] abroad : new double[][]{{-0.1276, 51.5072}, {151.21, -33.87}, {139.69, 35.69}, {37.62, 55.75}}) {
            // Outside China, both directions must return the input unchanged, which the delta of 0
            // enforces.
            assertArrayEquals(abroad, ChinaCoordinateTransformUtil.wgs84ToGcj02(abroad[0], abroad[1]), 0);
            assertArrayEquals(abroad, ChinaCoordinateTransformUtil.gcj02ToWgs84(abroad[0], abroad[1]), 0);
        }
    }

    @Test
    public void tileNumbersMatchSlippyMapAndOsmdroid() {
        assertArrayEquals(new int[]{0, 0}, Promise.getTileNumber(116.391, 39.907, 0));
        assertArrayEquals(new int[]{0, 0}, Promise.getTileNumber(-180, 85, 5));
        // x = floor((116.391 + 180) / 360 * 2^10) = floor(843.07) = 843, and y follows the
        // Mercator formula; zoom 0 has only the tile 0,0.
        assertArrayEquals(new int[]{843, 388}, Promise.getTileNumber(116.391, 39.907, 10));
        assertArrayEquals(new int[]{1, 1}, Promise.getTileNumber(0.1, -0.1, 1));
        // At zoom 6 there are 64 tiles per side, so the far south-east point falls in the last
        // tile, 63,63.
        assertArrayEquals(new int[]{63, 63}, Promise.getTileNumber(179.99, -85, 6));
        TileSystemWebMercator osmdroid = new TileSystemWebMercator();
        for (double[] p : new double[][]{{116.391, 39.907}, {-73.97, 40.78}, {151.21, -33.87}, {-0.1276, 51.5072}}) {
            for (int zoom = 2; zoom <= 18; zoom += 4) {
                // Zooms 2, 6, 10, 14 and 18 are checked for each of the four cities.
                assertArrayEquals(new int[]{osmdroid.getTileXFromLongitude(p[0], zoom), osmdroid.getTileYFromLatitude(p[1], zoom)},
                        Promise.getTileNumber(p[0], p[1], zoom));
            }
        }
    }

    @Test
    public void rotationTurnsMarkerClockwiseAlongBearing() {
        // osmdroid's Marker turns its canvas by -rotation; a bearing turns clockwise from north.
        for (int bearing : new int[]{0, 45, 90, 180, 270}) {
            // Java's % keeps the sign of the dividend, so adding 360 and taking % again maps the
            // result into 0 to 360. For example, a rotation of 270 gives -270 % 360 = -270, then
            // +360 = 90, which matches a bearing of 90.
            assertEquals(bearing, (-Promise.bearingToOsmdroidRotation(bearing) % 360 + 360) % 360, 1e-4);
        }
    }

    @Test
    public void byteCountsReadable() {
        assertEquals("1023 B", Promise.humanReadableByteCount(1023));
        assertEquals("1.0 KB", Promise.humanReadableByteCount(1024));
        assertEquals("1.5 KB", Promise.humanReadableByteCount(1536));
        assertEquals("1.0 MB", Promise.humanReadableByteCount(1024 * 1024));
        // 5L keeps the product a long: 5 * 512 * 1024 * 1024 = 2684354560 exceeds
        // Integer.MAX_VALUE, and it is 2560 MB, or 2.5 GB at one decimal.
        assertEquals("2.5 GB", Promise.humanReadableByteCount(5L * 512 * 1024 * 1024));
    }

    @Test
    public void kmlHoldsEscapedTextAndLonLat() throws Exception {
        LineString lineString = new LineString();
        lineString.addPoint(new Point(116.391, 39.907));
        lineString.addPoint(new Point(116.4, 40.0));
        File file = new File(folder.getRoot(), "track.kml");
        // The name and description hold &, < and >, which must be escaped for the file to parse.
        // getTextContent unescapes them, so equality below shows a full round trip.
        Promise.googleKml(file, new GpLine(lineString, "A & <B>", "up > down"));

        Document kml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        assertEquals("kml", kml.getDocumentElement().getTagName());
        assertEquals("A & <B>", kml.getElementsByTagName("name").item(0).getTextContent());
        assertEquals("up > down", kml.getElementsByTagName("description").item(0).getTextContent());
        // Each point is written as lon,lat, with points separated by a space; trim removes
        // whitespace around the element's text.
        assertEquals("116.391,39.907 116.4,40.0", kml.getElementsByTagName("coordinates").item(0).getTextContent().trim());
    }
}
