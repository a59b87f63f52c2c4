/*
 * Robolectric tests of the track list screen and its effect on the map, run against a database
 * that setUp empties before each test. Tracks are inserted through Robo.track, and Robo.until
 * waits until the list or the map reaches the expected state. The helpers find rows and action-bar
 * items by their visible text and count the map's polyline overlays. The tests cover hiding a
 * track and tapping it to frame the map, editing a track and exporting it as KML, and sharing
 * selected tracks as zipped GeoJSON before deleting them.
 */
package red.lilu.app.locus;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.zeroturnaround.zip.ZipUtil;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import red.lilu.app.locus.db.Db;
import red.lilu.app.locus.db.GpLine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackListTest {
    /**
     * Replaced in each setUp, so tracks added in one test never reach the next.
     */
    private Db db;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Robo.PERMISSIONS);
        db = Robo.emptyDb();
    }

    /**
     * Idles the main looper first so that posted work, such as binding list rows, is done before
     * the search. TextView matches text case-insensitively as a substring, and the first match
     * wins; get(0) throws IndexOutOfBoundsException when nothing matches.
     */
    private static View withText(View root, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private static View row(Activity activity, String name) {
        // The row is taken as the view two levels above the name text, and its other controls are
        // found from there; the search stays inside R.id.list.
        return (View) withText(activity.findViewById(R.id.list), name).getParent().getParent();
    }

    private static int rows(Activity activity) {
        // This counts the attached child views, not adapter items, so it equals the number of
        // tracks only while every row fits on screen.
        return ((RecyclerView) activity.findViewById(R.id.list)).getChildCount();
    }

    /** Taps an item of the selection's action bar by its title. */
    private static void action(Activity activity, int title) {
        // The search covers the whole window because action-bar items lie outside the list; idling
        // again lets the work posted by the click run.
        withText(activity.getWindow().getDecorView(), activity.getString(title)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long polylines(MainActivity activity) {
        // Only Polyline overlays are counted, one per visible track, and any other overlay type is
        // ignored.
        return ((MapView) activity.findViewById(R.id.mapView)).getOverlays().stream().filter(o -> o instanceof Polyline).count();
    }

    @Test
    public void hiddenTrackLeavesTheMapAndATapFramesTheMapOnIt() throws Exception {
        // The numbers after name and description are longitude and latitude pairs; hill runs from
        // 101.0,26.0 to 101.2,26.2, which are the ends expected back below.
        Robo.track(db, "river", "", 100.0, 25.0, 100.1, 25.05, 100.2, 25.1);
        Robo.track(db, "hill", "", 101.0, 26.0, 101.1, 26.1, 101.2, 26.2);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Robo.until(() -> polylines(main.get()) == 2);

        Robo.trackPlaceSheet(main.get()).getView().findViewById(R.id.button_track_view).performClick();
        ShadowActivity.IntentForResult open = shadowOf(main.get()).getNextStartedActivityForResult();
        // The button may start more than one activity for result, so the loop discards starts
        // until it reaches the TrackActivity intent.
        while (!open.intent.getComponent().getClassName().equals(TrackActivity.class.getName())) {
            open = shadowOf(main.get()).getNextStartedActivityForResult();
        }
        ActivityController<TrackActivity> tracks = Robolectric.buildActivity(TrackActivity.class, open.intent).setup();
        Robo.until(() -> rows(tracks.get()) == 2);
        row(tracks.get(), "hill").findViewById(R.id.visible).performClick();
        tracks.pause();
        // Pausing and then resuming the map stands in for returning to it; the count dropping to 1
        // shows that the map rereads visibility when it resumes.
        main.pause().resume();
        Robo.until(() -> polylines(main.get()) == 1);

        // A tap on the hidden track shows it again and hands its two ends back to the map.
        tracks.resume();
        // A tap on the row's main layout, rather than its visible switch, both shows the track
        // again and returns its ends.
        row(tracks.get(), "hill").findViewById(R.id.layout_main).performClick();
        assertTrue(tracks.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tracks.get()).getResultCode());
        Intent result = shadowOf(tracks.get()).getResultIntent();
        // The result holds hill's first and last points as lon, lat, lon, lat: 101.0, 26.0, 101.2,
        // 26.2.
        assertArrayEquals(new double[]{101.0, 26.0, 101.2, 26.2}, result.getDoubleArrayExtra("lonLatTow"), 1e-9);
        tracks.pause();
        main.pause().resume();
        Robo.until(() -> polylines(main.get()) == 2);

        // The result is passed to the map by hand. Three seconds of idling lets the map finish
        // moving, and 101.1,26.1 is the midpoint of the two ends, (101.0+101.2)/2 and
        // (26.0+26.2)/2.
        shadowOf(main.get()).receiveResult(open.intent, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        MapView map = main.get().findViewById(R.id.mapView);
        assertEquals(101.1, map.getMapCenter().getLongitude(), 0.01);
        assertEquals(26.1, map.getMapCenter().getLatitude(), 0.01);
        assertTrue(map.getZoomLevelDouble() > 10);
    }

    @Test
    public void editFiltersTheNameAndKmlHoldsTheTrack() throws Exception {
        // The form is expected to show an empty description for this stored text, as the assertion
        // below checks.
        long id = Robo.track(db, "old", "及时修改名称和描述", 100.0, 25.0, 100.1, 25.05, 100.2, 25.1);
        TrackActivity activity = Robolectric.buildActivity(TrackActivity.class).setup().get();
        Robo.until(() -> rows(activity) == 1);

        row(activity, "old").findViewById(R.id.edit).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        TrackFormEditActivity form = Robolectric.buildActivity(TrackFormEditActivity.class, edit).setup().get();
        TextView name = form.findViewById(R.id.name);
        TextView description = form.findViewById(R.id.description);
        assertEquals("old", name.getText().toString());
        assertEquals("", description.getText().toString());
        // Every one of / : * ? | < > " \ must be dropped on save, so this name becomes abcdefghij,
        // as the list is expected to show.
        name.setText("a/b:c*d?e|f<g>h\"i\\j");
        description.setText("by the river");
        form.findViewById(R.id.save).performClick();
        // The form's result code and intent are forwarded to the list by hand, because nothing
        // delivers them between separately built activities.
        shadowOf(activity).receiveResult(edit, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        RecyclerView list = activity.findViewById(R.id.list);
        Robo.until(() -> "abcdefghij".equals(((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString()));
        GpLine line = Robo.off(() -> db.gpLineDao().query()).get(0);
        // The edited row keeps its id, so saving updated the existing track and did not insert a
        // new one.
        assertEquals(id, line.id);
        assertEquals("by the river", line.description);

        row(activity, "abcdefghij").findViewById(R.id.kml).performClick();
        // The export goes to the external cache, with the track name placed inside square brackets
        // in the file name.
        File kml = new File(activity.getExternalCacheDir(), "里路越野轨迹[abcdefghij].kml");
        // The test treats the path being passed to the media scanner as the signal that the file
        // is fully written.
        Robo.until(() -> ShadowMediaScannerConnection.getSavedPaths().contains(kml.getAbsolutePath()));
        String text = FileUtils.readFileToString(kml, "UTF-8");
        assertTrue(text, text.contains("<name>abcdefghij</name>") && text.contains("<description>by the river</description>"));
        // Coordinates are lon,lat pairs joined by spaces, in the order the points were stored.
        assertTrue(text, text.contains("<coordinates>100.0,25.0 100.1,25.05 100.2,25.1</coordinates>"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void selectedTracksShareAsGeoJsonZipAndDelete() throws Exception {
        long river = Robo.track(db, "river", "", 100.0, 25.0, 100.1, 25.05, 100.2, 25.1);
        Robo.track(db, "hill", "", 101.0, 26.0, 101.1, 26.1);
        TrackActivity activity = Robolectric.buildActivity(TrackActivity.class).setup().get();
        Robo.until(() -> rows(activity) == 2);

        row(activity, "river").findViewById(R.id.checked).performClick();
        action(activity, R.string.action_share);
        // The share action opens a DialogFragment under the tag file_name_dialog, whose name field
        // becomes the start of the zip's name.
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("file_name_dialog");
        ((TextInputLayout) sheet.getView().findViewById(R.id.layout_name)).getEditText().setText("trip");
        sheet.getView().findViewById(R.id.button_ok).performClick();
        Robo.until(() -> ShadowMediaScannerConnection.getSavedPaths().stream().anyMatch(p -> p.endsWith(".zip")));
        File zip = new File(ShadowMediaScannerConnection.getSavedPaths().stream().filter(p -> p.endsWith(".zip")).findFirst().get());
        assertTrue(zip.getName().startsWith("trip-"));
        // The GeoJSON entry is named like the zip, with .zip replaced by .geojson.
        String json = new String(ZipUtil.unpackEntry(zip, zip.getName().replace(".zip", ".geojson")), "UTF-8");
        assertTrue(json, json.contains("\"name\":\"river\"") && !json.contains("hill"));
        // Splitting yields one piece more than the number of matches, so this expects three
        // matches, as many as river has points. split drops trailing empty pieces, so the count
        // holds only while some text follows the last match.
        assertEquals(3, json.split("\"_lines_id\":" + river + "}").length - 1);

        row(activity, "hill").findViewById(R.id.checked).performClick();
        action(activity, R.string.action_check_all);
        action(activity, R.string.action_delete);
        // Both rows are now checked, hill by hand and then by check all; after delete, the test
        // taps the snackbar's action and then expects the empty-list toast and an empty table.
        activity.findViewById(R.id.snackbar_action).performClick();
        Robo.until(() -> activity.getString(R.string.tip_no_track).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, Robo.off(() -> db.gpLineDao().query()).size());
        assertEquals(0, rows(activity));
    }
}
