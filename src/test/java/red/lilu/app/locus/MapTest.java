/*
 * Runs MainActivity's map under Robolectric to check three things. The saved centre and zoom are
 * restored and stored again, the online layer fetches tiles from the stub HTTPS server, and
 * switching layers moves the centre and the drawn overlays between WGS-84 and GCJ-02 through
 * wgs84ToGcj02. setUp grants permissions and stores a WGS-84 centre and zoom 16 in the "locus"
 * preferences before any activity is built. tearDown clears the shared database on a separate
 * thread, since it outlives each test. assertAt compares coordinates within 1e-4 degrees. drawnAt
 * compares Marker and Polyline overlay positions within 1e-9 degrees.
 */
package red.lilu.app.locus;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mil.nga.sf.LineString;
import mil.nga.sf.Point;
import okhttp3.mockwebserver.RecordedRequest;
import red.lilu.app.locus.db.Db;
import red.lilu.app.locus.db.GpLine;
import red.lilu.app.locus.db.GpPoint;
import stub.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static red.lilu.app.locus.tool.ChinaCoordinateTransformUtil.wgs84ToGcj02;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = app.getSharedPreferences("locus", Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Robo.PERMISSIONS);
        // All three values are stored as strings, so the zoom is "16.0" and not a float.
        preferences.edit().putString("map_longitude", "116.391").putString("map_latitude", "39.907")
                .putString("map_zoom", "16.0").apply();
    }

    @After
    public void tearDown() throws Exception {
        // The clearing runs on its own thread and join() waits for it, so the tables are empty
        // before the next test starts.
        Thread thread = new Thread(() -> Db.getDb(app).clearAllTables()); // the database outlives the test
        thread.start();
        thread.join();
    }

    /** The map centre is read back through the screen's centre pixel: about 2e-5 degrees at zoom 16. */
    private static void assertAt(double[] lonLat, IGeoPoint point) {
        assertEquals(lonLat[0], point.getLongitude(), 1e-4);
        assertEquals(lonLat[1], point.getLatitude(), 1e-4);
    }

    @Test
    public void centreAndZoomRestoredSavedAsWgsAndZoomButtonsStepWithinBounds() {
        // With the amap layer chosen before the activity is built, the map opens on a GCJ-02
        // layer. The stored WGS-84 centre must therefore appear shifted, at wgs84ToGcj02(116.391,
        // 39.907).
        preferences.edit().putString("map_type", "amap").apply();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MapView mapView = controller.get().findViewById(R.id.mapView);
        assertAt(wgs84ToGcj02(116.391, 39.907), mapView.getMapCenter());
        assertEquals(16.0, mapView.getZoomLevelDouble(), 0);

        controller.get().findViewById(R.id.button_zoom_in).performClick();
        assertEquals(17.0, mapView.getZoomLevelDouble(), 0);
        // Pausing writes the state back: zoom "17.0", and the centre in WGS-84 again even though
        // the map showed GCJ-02.
        controller.pause();
        assertEquals("17.0", preferences.getString("map_zoom", null));
        assertAt(new double[]{116.391, 39.907}, new GeoPoint(Double.parseDouble(preferences.getString("map_latitude", null)),
                Double.parseDouble(preferences.getString("map_longitude", null))));
        controller.resume();

        // At zoom 20 a zoom-in tap leaves the level at 20. From 7, two zoom-out taps end at 6 and
        // not 5, so the second tap has no effect.
        mapView.getController().setZoom(20.0);
        controller.get().findViewById(R.id.button_zoom_in).performClick();
        assertEquals(20.0, mapView.getZoomLevelDouble(), 0);
        mapView.getController().setZoom(7.0);
        controller.get().findViewById(R.id.button_zoom_out).performClick();
        controller.get().findViewById(R.id.button_zoom_out).performClick();
        assertEquals(6.0, mapView.getZoomLevelDouble(), 0);
    }

    @Test
    public void onlineLayerFetchesTilesFromTileServer() throws Exception {
        // The servers run until the finally block shuts them down, even if an assertion fails.
        StubServers servers = StubServers.start(folder.getRoot());
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Idling the main looper runs the work posted during setup before the map is read.
            shadowOf(Looper.getMainLooper()).idle();
            MapView mapView = activity.findViewById(R.id.mapView);
            assertAt(new double[]{116.391, 39.907}, mapView.getMapCenter());
            // Drawing the map once into an off-screen bitmap is how the test gets tiles for the
            // visible area requested.
            mapView.draw(new Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888)));

            RecordedRequest[] tile = new RecordedRequest[1];
            Robo.until(() -> {
                // Each pass drains queued requests without waiting, since takeRequest with a zero
                // timeout returns null when the queue is empty. Paths that do not start with /vt/
                // are dropped.
                for (RecordedRequest r; tile[0] == null && (r = servers.https.takeRequest(0, TimeUnit.SECONDS)) != null; ) {
                    tile[0] = r.getPath().startsWith("/vt/") ? r : null; // the update check asks too
                }
                return tile[0] != null;
            });
            // z=16 comes from the stored zoom, and lyrs=s from the default layer.
            assertTrue(tile[0].getPath(), tile[0].getPath().startsWith("/vt/lyrs=s&z=16&x="));
        } finally {
            servers.shutdown();
        }
    }

    /** Whether a marker or a track line on the map lies on the point. */
    private static boolean drawnAt(MapView mapView, double[] lonLat) {
        // Every Marker position and every Polyline vertex goes into one list.
        List<GeoPoint> points = new ArrayList<>();
        for (Overlay overlay : mapView.getOverlays()) {
            if (overlay instanceof Marker) {
                points.add(((Marker) overlay).getPosition());
            } else if (overlay instanceof Polyline) {
                points.addAll(((Polyline) overlay).getActualPoints());
            }
        }
        // With 1e-9 degrees the match is exact in practice, so a point shifted into GCJ-02 never
        // counts as its WGS-84 original.
        return points.stream().anyMatch(p -> Math.abs(p.getLongitude() - lonLat[0]) < 1e-9 && Math.abs(p.getLatitude() - lonLat[1]) < 1e-9);
    }

    /**
     * Opens the layer dialog, found by the tag "map_type", and taps the given button. Each idle()
     * lets first the dialog and then the choice take effect.
     */
    private static void pickLayer(MainActivity activity, int button) {
        activity.findViewById(R.id.button_layer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("map_type")).getDialog().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void layerSwitchMovesCentreAndOverlaysBetweenWgsAndGcj() throws Exception {
        double[] place = {116.38, 39.92}, track = {116.40, 39.90}, centre = {116.391, 39.907};
        double[] placeGcj = wgs84ToGcj02(place[0], place[1]), trackGcj = wgs84ToGcj02(track[0], track[1]);
        LineString line = new LineString();
        line.addPoint(new Point(track[0], track[1]));
        line.addPoint(new Point(116.41, 39.91));
        // The place and the track are inserted on another thread that is joined before the
        // activity is built, so the map finds them when it starts.
        Thread insert = new Thread(() -> {
            Db.getDb(app).gpPointDao().insert(new GpPoint(new Point(place[0], place[1]), "place", "", 0, 0, 0, 0, 0, -1));
            Db.getDb(app).gpLineDao().insert(new GpLine(line, "track", ""));
        });
        insert.start();
        insert.join();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MapView mapView = activity.findViewById(R.id.mapView);
        // On the default layer both overlays are drawn at their stored WGS-84 positions.
        Robo.until(() -> drawnAt(mapView, place) && drawnAt(mapView, track));

        // Choosing amap stores "amap", moves the centre to GCJ-02 and redraws both overlays at
        // their GCJ-02 positions, leaving no WGS-84 copy behind.
        pickLayer(activity, R.id.button_amap);
        assertEquals("amap", preferences.getString("map_type", null));
        assertAt(wgs84ToGcj02(centre[0], centre[1]), mapView.getMapCenter());
        Robo.until(() -> drawnAt(mapView, placeGcj) && drawnAt(mapView, trackGcj));
        assertFalse(drawnAt(mapView, place) || drawnAt(mapView, track));

        // Going back to the satellite layer restores the WGS-84 centre and overlays, with no
        // GCJ-02 copies left.
        pickLayer(activity, R.id.button_google_cn_satellite);
        assertAt(centre, mapView.getMapCenter());
        Robo.until(() -> drawnAt(mapView, place) && drawnAt(mapView, track));
        assertFalse(drawnAt(mapView, placeGcj) || drawnAt(mapView, trackGcj));

        // Picking the layer already shown leaves the overlay list equal and the centre where it
        // was.
        List<Overlay> before = new ArrayList<>(mapView.getOverlays());
        pickLayer(activity, R.id.button_google_cn_satellite);
        assertEquals(before, mapView.getOverlays());
        assertAt(centre, mapView.getMapCenter());
    }
}
