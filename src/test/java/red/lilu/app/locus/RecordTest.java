/*
 * Tests track recording through LocationService and MainActivity. Fixes go straight into the
 * service's onLocationChanged; while recording, each becomes a stored point with lines_id 0 and an
 * orange marker on the map. Turning recording off saves the points as one GpLine, moves them onto
 * its id and draws a polyline, while fixes taken before recording are not stored and two stored
 * fixes save nothing.
 */
package red.lilu.app.locus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import red.lilu.app.locus.db.Db;
import red.lilu.app.locus.db.GpLine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    /**
     * Room database shared with the app, emptied in setUp.
     */
    private Db db;
    /**
     * Created once per test so fix() can call its listener method directly, without going through
     * LocationManager.
     */
    private LocationService service;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Robo.PERMISSIONS);
        db = Robo.emptyDb();
        service = Robolectric.buildService(LocationService.class).create().get();
    }

    private void fix(double lon, double lat) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(lon);
        location.setLatitude(lat);
        location.setAccuracy(8);
        service.onLocationChanged(location);
    }

    /**
     * Record markers are told apart by comparing their icon's pixels with the orange navigation
     * drawable; markers whose icon is not a bitmap are excluded.
     */
    private static long recordMarkers(MainActivity activity) {
        Bitmap orange = ((BitmapDrawable) activity.getDrawable(R.drawable.ic_navigation_orange)).getBitmap();
        return ((MapView) activity.findViewById(R.id.mapView)).getOverlays().stream()
                .filter(o -> o instanceof Marker && ((Marker) o).getIcon() instanceof BitmapDrawable
                        && ((BitmapDrawable) ((Marker) o).getIcon()).getBitmap().sameAs(orange)).count();
    }

    /**
     * Reads the recording flag the switch stores in preferences; false when it was never written.
     */
    private static boolean recording() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences(context.getString(R.string.preference_file), Context.MODE_PRIVATE)
                .getBoolean(context.getString(R.string.preference_key_track_record), false);
    }

    @Test
    public void switchRecordsFixesDrawsThemAndSavesOneTrack() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tapping the switch in the track/place sheet starts recording.
        Robo.trackPlaceSheet(activity).getView().findViewById(R.id.switch_track).performClick();
        assertTrue(recording());

        double[][] fixes = {{114.30, 30.50}, {114.31, 30.51}, {114.32, 30.53}};
        for (double[] f : fixes) {
            fix(f[0], f[1]);
        }
        // lines_id 0 marks recorded points not yet saved to a track; the test waits for three rows
        // and three markers.
        Robo.until(() -> Robo.points(db, 0).size() == 3 && recordMarkers(activity) == 3);
        // A new screen draws the stored fixes on resume.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robo.until(() -> recordMarkers(again) == 3);

        // A second tap stops recording, which saves the track.
        Robo.trackPlaceSheet(activity).getView().findViewById(R.id.switch_track).performClick();
        Robo.until(() -> activity.getString(R.string.tip_save_done).equals(ShadowToast.getTextOfLatestToast()));
        List<GpLine> lines = Robo.off(() -> db.gpLineDao().query());
        assertEquals(1, lines.size());
        // Saved points keep fix order, x as longitude and y as latitude, matched to within 1e-9.
        List<mil.nga.sf.Point> line = lines.get(0).geometry.getPoints();
        assertEquals(3, line.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(fixes[i][0], line.get(i).getX(), 1e-9);
            assertEquals(fixes[i][1], line.get(i).getY(), 1e-9);
        }
        // Saving moves the three points from lines_id 0 onto the new line's id.
        assertEquals(3, Robo.points(db, lines.get(0).id).size());
        assertEquals(0, Robo.points(db, 0).size());
        // The saved track is drawn as a polyline of all three points.
        Robo.until(() -> ((MapView) activity.findViewById(R.id.mapView)).getOverlays().stream()
                .anyMatch(o -> o instanceof Polyline && ((Polyline) o).getActualPoints().size() == 3));
    }

    @Test
    public void fixesOutsideRecordingAreNotStoredAndTooFewSaveNothing() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Taken before recording starts, so it is not stored.
        fix(114.30, 30.50);
        // Calls the switch callback directly instead of tapping the sheet's switch.
        activity.onDialogFragmentTrackPlaceSwitchChange(true);
        fix(114.31, 30.51);
        fix(114.32, 30.52);
        // Only the two fixes taken while recording are stored.
        Robo.until(() -> Robo.points(db, 0).size() == 2);

        activity.onDialogFragmentTrackPlaceSwitchChange(false);
        // Two points do not make a track: stopping shows the nothing-recorded tip, saves no line
        // and leaves both points under lines_id 0.
        Robo.until(() -> activity.getString(R.string.tip_record_nothing).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, Robo.off(() -> db.gpLineDao().query()).size());
        assertEquals(2, Robo.points(db, 0).size());
    }
}
