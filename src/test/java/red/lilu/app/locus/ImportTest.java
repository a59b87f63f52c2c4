/*
 * Drives the import buttons of the track/place sheet under Robolectric and checks what the
 * database holds afterwards. Each test taps an import button through request(), writes or exports
 * a file, and answers the captured document request with that file through answer(). It then reads
 * the toast the import ends with and queries the tables. setUp grants the permissions, takes db
 * from Robo.emptyDb() and builds a fresh MainActivity before each test. Files made by file() live
 * in the JUnit temporary folder, so no input carries over between tests.
 */
package red.lilu.app.locus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.zeroturnaround.zip.ZipUtil;

import java.io.File;
import java.util.List;
import java.util.Set;

import mil.nga.sf.Point;
import red.lilu.app.locus.db.Db;
import red.lilu.app.locus.db.ExportTask;
import red.lilu.app.locus.db.GpLine;
import red.lilu.app.locus.db.GpPoint;
import red.lilu.app.locus.db.Tag;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Db db;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The permissions are granted before the activity is built, so its startup already finds
        // them held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Robo.PERMISSIONS);
        db = Robo.emptyDb();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps a button of the track/place sheet and returns the document request it starts. */
    private ShadowActivity.IntentForResult request(int button) {
        Robo.trackPlaceSheet(activity).getView().findViewById(button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The tap can start other activities for result before the document picker, so requests
        // are skipped until one with ACTION_OPEN_DOCUMENT turns up. If none comes, Robolectric
        // returns null and reading request.intent throws.
        while (!Intent.ACTION_OPEN_DOCUMENT.equals(request.intent.getAction())) {
            request = shadowOf(activity).getNextStartedActivityForResult();
        }
        return request;
    }

    /** Writes the text, with ' for ", into a file of the temporary folder. */
    private File file(String name, String text) throws Exception {
        File file = new File(folder.getRoot(), name);
        // Test JSON can then be written in Java strings without escaping: {'a':1} is stored as
        // {"a":1}.
        FileUtils.writeStringToFile(file, text.replace('\'', '"'), "UTF-8");
        return file;
    }

    /** Answers the document request with the file; returns the toast the import ends with. */
    private String answer(ShadowActivity.IntentForResult request, File file) throws Exception {
        // The count is taken before the result is delivered. A test that answers the same request
        // several times, as the geojson test does, then gets the toast of this import and not an
        // earlier one.
        int toasts = ShadowToast.shownToastCount();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Robo.until(() -> ShadowToast.shownToastCount() > toasts);
        return ShadowToast.getTextOfLatestToast();
    }

    private List<GpLine> lines() throws Exception {
        return Robo.off(() -> db.gpLineDao().query());
    }

    @Test
    public void exportZipImportsBackWithTracksPointsAndPlaces() throws Exception {
        long track = Robo.track(db, "river", "by the water", 100.0, 25.0, 100.1, 25.1, 100.2, 25.2);
        // The last constructor argument is -1, the same value Robo.points(db, -1) uses further
        // down to read places back.
        long place = Robo.off(() -> db.gpPointDao().insert(new GpPoint(new Point(101, 26), "spring", "", 0, 0, 0, 0, 0, -1)).get(0));
        Robo.off(() -> db.tagDao().insert(new Tag(place, "water"), new Tag(place, "camp")));
        // A one-slot array lets the export callback lambda hand out the file, since a lambda may
        // only capture effectively final locals.
        File[] zip = new File[1];
        new ExportTask(file -> zip[0] = file, db, activity.getExternalCacheDir(),
                new java.util.HashSet<>(Set.of(track)), new java.util.HashSet<>(Set.of(place)), "backup").execute();
        // The export runs on its own, so the test waits for the callback before it clears the
        // database and imports.
        Robo.until(() -> zip[0] != null);
        // Clearing after the export means the import must rebuild the track, its points, the place
        // and its tags from the zip alone.
        Robo.emptyDb();

        ShadowActivity.IntentForResult request = request(R.id.button_import);
        assertEquals("*/*", request.intent.getType());
        assertEquals(activity.getString(R.string.tip_import_done), answer(request, zip[0]));
        GpLine line = lines().get(0);
        assertEquals(1, lines().size());
        assertEquals("river", line.name);
        assertEquals("by the water", line.description);
        // Three coordinate pairs went into Robo.track, so the line must come back with three
        // vertices.
        assertEquals(3, line.geometry.numPoints());
        List<GpPoint> points = Robo.points(db, line.id);
        assertEquals(3, points.size());
        // The loop expects the i-th point to keep timestamp i and altitude 50 + i through the zip
        // round trip, for example the third point 2 and 52.0.
        for (int i = 0; i < 3; i++) {
            assertEquals(i, points.get(i).timestamp);
            assertEquals(50 + i, points.get(i).altitude, 1e-9);
        }
        GpPoint spring = Robo.points(db, -1).get(0);
        assertEquals("spring", spring.name);
        // Both sides are turned into sets, so the order in which tags come back does not matter.
        assertEquals(Set.of("camp", "water"), Set.copyOf(Robo.off(() -> db.tagDao().query(spring.id))));
    }

    @Test
    public void geojsonImportsButZipWithoutGeojsonAndBrokenFilesFail() throws Exception {
        ShadowActivity.IntentForResult request = request(R.id.button_import);
        // One LineString feature becomes a track and one Point feature becomes a place. The '_id'
        // of 7 in the properties is part of the input.
        File geojson = file("walk.geojson", "{'type':'FeatureCollection','features':["
                + "{'type':'Feature','geometry':{'type':'LineString','coordinates':[[100,25],[100.1,25.1]]},'properties':{'_id':7,'name':'walk'}},"
                + "{'type':'Feature','geometry':{'type':'Point','coordinates':[101,26]},'properties':{'name':'hut'}}]}");
        assertEquals(activity.getString(R.string.tip_import_done), answer(request, geojson));
        assertEquals("walk", lines().get(0).name);
        assertEquals("hut", Robo.points(db, -1).get(0).name);

        File zip = new File(folder.getRoot(), "notes.zip");
        // A zip that holds only notes.txt has no geojson in it and must end in the failure toast.
        ZipUtil.packEntry(file("notes.txt", "nothing"), zip);
        assertEquals(activity.getString(R.string.tip_import_failure), answer(request, zip));
        // Truncated JSON must also end in the failure toast.
        File broken = file("broken.geojson", "{'type':'FeatureCollection','features':[");
        assertEquals(activity.getString(R.string.tip_import_failure), answer(request, broken));
        // Neither failed import added a line, so the walk is still the only one.
        assertEquals(1, lines().size());
    }

    @Test
    public void version1ZipBecomesATrackAndOneWithoutTrackInfoFails() throws Exception {
        // Both JSON files go into the v1 folder, and the whole folder is zipped together. The gps
        // file holds the points and the info file holds the name and description.
        File gps = file("v1/track_gps_3.json", "[{'longitude':100,'latitude':25,'altitude':10,'timestamp':1000,'speed':1,'bearing':45,'accuracy':6},"
                + "{'longitude':100.1,'latitude':25.1,'altitude':12,'timestamp':2000,'speed':2,'bearing':90,'accuracy':7}]");
        file("v1/track_info_3.json", "{'name':'old walk','description':'2019'}");
        File zip = new File(folder.getRoot(), "v1.zip");
        ZipUtil.pack(gps.getParentFile(), zip);

        // Version-1 zips go through their own button, button_import_old.
        ShadowActivity.IntentForResult request = request(R.id.button_import_old);
        assertEquals(activity.getString(R.string.tip_import_done), answer(request, zip));
        GpLine line = lines().get(0);
        assertEquals("old walk", line.name);
        assertEquals("2019", line.description);
        assertEquals(100.1, line.geometry.getPoint(1).getX(), 1e-9);
        GpPoint second = Robo.points(db, line.id).get(1);
        assertEquals(25.1, second.geometry.getY(), 1e-9);
        // The five fields are joined into one string and checked in a single assertion. They
        // follow the second JSON object: timestamp 2000, altitude 12, speed 2, bearing 90,
        // accuracy 7.
        assertEquals("2000 12.0 2.0 90.0 7.0", second.timestamp + " " + second.altitude + " " + second.speed + " " + second.bearing + " " + second.accuracy);

        File other = new File(folder.getRoot(), "other.zip");
        // This zip holds the gps file without the info file, so the import must fail and add no
        // line.
        ZipUtil.packEntry(gps, other);
        assertEquals(activity.getString(R.string.tip_import_failure), answer(request, other));
        assertEquals(1, lines().size());
    }
}
