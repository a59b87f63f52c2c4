/*
 * Robolectric tests of the place list screen, run against the app's shared Room database. setUp
 * empties it and stores three places, tagged x, y and z, plus one unsaved fix and one track point
 * that must never be listed. Helpers find list rows and tag chips by their text, wait through
 * Robo.until for the list to show an exact set of names, and pick action-mode items. The tests
 * cover hiding a place and picking one to centre the map, tag filtering that persists across
 * openings, deleting a selection with its tags, and sharing a selection as a zipped GeoJSON file.
 */
package red.lilu.app.locus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.zeroturnaround.zip.ZipUtil;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.HashSet;

import mil.nga.sf.geojson.Feature;
import mil.nga.sf.geojson.FeatureCollection;
import mil.nga.sf.geojson.FeatureConverter;
import red.lilu.app.locus.db.Db;
import red.lilu.app.locus.db.GpPoint;
import red.lilu.app.locus.tool.ChinaCoordinateTransformUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaceListTest {

    /**
     * Same singleton that Robo.place writes to; every query on it goes through Robo.off, since
     * Room refuses main-thread access.
     */
    private final Db db = Db.getDb(RuntimeEnvironment.getApplication());
    /**
     * Kept so the hiding test can look for this id, as a string, in the hidden-place preference
     * set.
     */
    private long beta;

    @Before
    public void setUp() throws Exception {
        // Must come first: the database singleton keeps rows from earlier tests, which would add
        // rows and chips.
        Robo.emptyDb();
        Robo.place("Alpha", 116, 40, "x");
        // One distinct tag per place gives exactly three chips, the count that open() waits for.
        beta = Robo.place("Beta", 117, 39, "y");
        Robo.place("Gamma", 115, 38, "z");
        // Recorded fixes, unsaved and in a track, are no places.
        Robo.off(() -> db.gpPointDao().insert(
                new GpPoint(new mil.nga.sf.Point(114, 37), "fix", "", 1, 0, 0, 0, 0, 0),
                new GpPoint(new mil.nga.sf.Point(113, 36), "track", "", 1, 0, 0, 0, 0, 5)));
    }

    /** The list row showing the place of this name, or null. */
    static View row(Activity activity, String name) {
        // Only laid-out children are scanned, so a row scrolled out of view would read as null;
        // three short rows all fit.
        RecyclerView list = activity.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static Set<String> names(Activity activity) {
        Set<String> names = new HashSet<>();
        // The fix and track names are probed too, so if either ever appeared as a row the exact
        // set comparison in open() and filter() would fail.
        for (String name : new String[]{"Alpha", "Beta", "Gamma", "fix", "track"}) {
            if (row(activity, name) != null) {
                names.add(name);
            }
        }
        return names;
    }

    /**
     * Builds a fresh activity each call, so a second call shows what the screen restores from
     * stored state.
     */
    private static PlaceActivity open(String... shown) throws Exception {
        PlaceActivity places = Robolectric.buildActivity(PlaceActivity.class).setup().get();
        // Waits for both the exact names and all three chips, because the list and the chip group
        // fill independently.
        Robo.until(() -> names(places).equals(Set.of(shown)) && ((ChipGroup) places.findViewById(R.id.chip_group_tag)).getChildCount() == 3);
        return places;
    }

    /** The tag chip of this text, on the list or on the form. */
    static Chip chip(Activity activity, String tag) {
        ChipGroup group = activity.findViewById(R.id.chip_group_tag);
        for (int i = 0; i < group.getChildCount(); i++) {
            if (((Chip) group.getChildAt(i)).getText().toString().equals(tag)) {
                return (Chip) group.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Clicking a chip toggles it; the wait needs the exact set, so an extra or missing row times
     * out after 20 seconds.
     */
    private static void filter(PlaceActivity places, String tag, String... shown) throws Exception {
        chip(places, tag).performClick();
        Robo.until(() -> names(places).equals(Set.of(shown)));
    }

    /** Whether a marker stands at this WGS-84 point, shown on the GCJ-02 layer. */
    private static boolean onMap(MapView map, double longitude, double latitude) {
        // GeoPoint takes latitude first, hence gcj[1] before gcj[0]; equals compares exactly, so
        // the app must place markers with this same transform.
        double[] gcj = ChinaCoordinateTransformUtil.wgs84ToGcj02(longitude, latitude);
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof Marker && ((Marker) overlay).getPosition().equals(new GeoPoint(gcj[1], gcj[0]))) {
                return true;
            }
        }
        return false;
    }

    /** Picks an item of the selection's action mode, as from its bar or its overflow menu. */
    private static void action(PlaceActivity places, int id) {
        // The contextual bar hangs off the decor view rather than the content view, so the
        // activity's own findViewById would not find it.
        ActionBarContextView bar = places.getWindow().getDecorView().findViewById(androidx.appcompat.R.id.action_context_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            // performIdentifierAction finds the item by id whether it shows on the bar or sits in
            // the overflow menu.
            if (bar.getChildAt(i) instanceof ActionMenuView) {
                ((ActionMenuView) bar.getChildAt(i)).getMenu().performIdentifierAction(id, 0);
            }
        }
        // Runs the work the menu action posts before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hiddenPlaceLeavesTheMapAndATapCentresTheMapOnAPlace() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so MainActivity reads the amap type and zoom 18 on
        // creation.
        app.getSharedPreferences("locus", Context.MODE_PRIVATE).edit().putString("map_type", "amap").putString("map_zoom", "18.0").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Robo.PERMISSIONS);
        // MainActivity comes back (pause, result, resume) when the list closes.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        MapView map = main.findViewById(R.id.mapView);
        // All three places must be drawn before the list opens, so the final absence of Beta shows
        // hiding removed it.
        Robo.until(() -> onMap(map, 116, 40) && onMap(map, 117, 39) && onMap(map, 115, 38));

        Robo.trackPlaceButton(main, R.id.button_place_view);
        // The captured request is replayed later through receiveResult, as the framework would
        // return it.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // Pausing main mimics the list covering it; resume at the end completes the round trip.
        controller.pause();
        ActivityController<PlaceActivity> placesController = Robolectric.buildActivity(PlaceActivity.class, request.intent).setup();
        PlaceActivity places = placesController.get();
        Robo.until(() -> names(places).equals(Set.of("Alpha", "Beta", "Gamma")));

        // The visible toggle hides Beta; tapping Alpha's main layout then picks it and finishes
        // the list with a result.
        row(places, "Beta").findViewById(R.id.visible).performClick();
        row(places, "Alpha").findViewById(R.id.layout_main).performClick();
        assertTrue(places.isFinishing());
        // The rest of the list's lifecycle runs before the preference is read.
        placesController.pause().stop().destroy();
        assertTrue(app.getSharedPreferences("locus", Context.MODE_PRIVATE).getStringSet("hide_place_id_array", null).contains(String.valueOf(beta)));
        Intent result = shadowOf(places).getResultIntent();
        // The result carries Alpha's stored WGS-84 coordinates, 116 and 40, not the shifted GCJ-02
        // ones.
        assertEquals(116, result.getDoubleExtra("longitude", 0), 0);
        assertEquals(40, result.getDoubleExtra("latitude", 0), 0);

        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
        controller.resume();
        // The centre, by contrast, lands on the GCJ-02 conversion of those coordinates, matched to
        // within 1e-5 degrees.
        double[] gcj = ChinaCoordinateTransformUtil.wgs84ToGcj02(116, 40);
        assertEquals(gcj[0], map.getMapCenter().getLongitude(), 1e-5);
        assertEquals(gcj[1], map.getMapCenter().getLatitude(), 1e-5);
        // Alpha and Gamma come back while Beta stays off the map.
        Robo.until(() -> onMap(map, 116, 40) && onMap(map, 115, 38));
        assertFalse(onMap(map, 117, 39));
    }

    @Test
    public void tagChipsFilterTheListAndTheFilterStaysOnReopening() throws Exception {
        PlaceActivity places = open("Alpha", "Beta", "Gamma");
        // Checked tags combine as a union: x shows Alpha, adding y shows Alpha and Beta, and
        // unchecking x leaves only Beta.
        filter(places, "x", "Alpha");
        filter(places, "y", "Alpha", "Beta");
        filter(places, "x", "Beta");

        // A new screen opening with only Beta shown proves the checked y chip was stored.
        PlaceActivity again = open("Beta");
        assertTrue(chip(again, "y").isChecked());
        assertFalse(chip(again, "x").isChecked());
        // Unchecking the last chip removes the filter, so all three places return.
        filter(again, "y", "Alpha", "Beta", "Gamma");
    }

    @Test
    public void deleteRemovesTheSelectedPlacesWithTheirTags() throws Exception {
        PlaceActivity places = open("Alpha", "Beta", "Gamma");
        // Ticking a row's checkbox starts the selection action mode that action() relies on.
        row(places, "Alpha").findViewById(R.id.checked).performClick();
        row(places, "Beta").findViewById(R.id.checked).performClick();
        action(places, R.id.action_delete);
        View decor = places.getWindow().getDecorView();
        // The snackbar appears after posted work, so the test waits for its action button before
        // clicking it.
        Robo.until(() -> decor.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        decor.findViewById(com.google.android.material.R.id.snackbar_action).performClick();

        Robo.until(() -> names(places).equals(Set.of("Gamma")));
        // queryPlace returns one row, Gamma, so the stored fix and track point are not counted as
        // places.
        assertEquals(1, Robo.off(() -> db.gpPointDao().queryPlace()).size());
        // Tags x and y went with their places, leaving only Gamma's z.
        assertEquals(List.of("z"), Robo.off(() -> db.tagDao().query()));
    }

    @Test
    public void shareExportsTheSelectedPlacesWithTheirTags() throws Exception {
        PlaceActivity places = open("Alpha", "Beta", "Gamma");
        row(places, "Alpha").findViewById(R.id.checked).performClick();
        action(places, R.id.action_share);
        // The share action opens a file-name sheet; the name typed into it becomes the zip's
        // prefix.
        View sheet = Robo.sheet(places, "file_name_dialog");
        ((TextInputLayout) sheet.findViewById(R.id.layout_name)).getEditText().setText("trip");
        sheet.findViewById(R.id.button_ok).performClick();

        // The export is detected through the path it hands to the media scanner.
        Robo.until(() -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        File zip = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        assertTrue(zip.getName().startsWith("trip-"));
        // The GeoJSON entry shares the zip's base name, so trip-….zip holds trip-….geojson.
        String geojson = new String(ZipUtil.unpackEntry(zip, zip.getName().replace(".zip", ".geojson")), "UTF-8");
        FeatureCollection collection = FeatureConverter.toFeatureCollection(geojson);
        assertEquals(1, collection.numFeatures());
        Feature feature = collection.getFeatures().get(0);
        assertEquals("Alpha", feature.getProperties().get("name"));
        // Tags are exported as a single string property; with one tag it is just x.
        assertEquals("x", feature.getProperties().get("tags"));
        // The geometry keeps the stored WGS-84 longitude, 116, not a GCJ-02 value.
        assertEquals(116, ((mil.nga.sf.geojson.Point) feature.getGeometry()).getCoordinates().getX(), 0);
    }
}
