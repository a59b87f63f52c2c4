package red.lilu.app.locus;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import mil.nga.sf.LineString;
import mil.nga.sf.Point;
import red.lilu.app.locus.db.Db;
import red.lilu.app.locus.db.GpLine;
import red.lilu.app.locus.db.GpPoint;
import red.lilu.app.locus.db.Tag;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: launching the app as a user does, and waiting for the work it runs off the main thread.
 */
class Robo {
    /**
     * Granted together, and answered in launch with one result for each of these two.
     */
    static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO};

    /** Launches MainActivity and answers its permission request with the given answer. */
    static MainActivity launch(int answer) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (answer == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        }
        // Passes two results, one for each permission MainActivity is taken to request.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{answer, answer});
        return activity;
    }

    /** Runs the main looper until the condition holds, for up to 20 seconds. */
    static void until(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms on wall-clock time. idle runs the posted main-thread work, and
        // sleeping lets background threads move on. Fails the test after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Runs a database call off the main thread, as Room requires, and returns its result. */
    static <T> T off(Callable<T> call) throws Exception {
        // get blocks until the call ends and rethrows its failure wrapped in an
        // ExecutionException.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        return task.get();
    }

    /** The app's database, emptied: its singleton outlives each test's application. */
    static Db emptyDb() throws Exception {
        Db db = Db.getDb(RuntimeEnvironment.getApplication());
        off(() -> {
            db.clearAllTables();
            return null;
        });
        return db;
    }

    /** Stores a track over the lon, lat pairs, with a recorded point at each; returns its id. */
    static long track(Db db, String name, String description, double... lonLat) throws Exception {
        LineString line = new LineString();
        // Pairs are read as longitude then latitude. With an odd count, the last value is dropped
        // by the integer division.
        GpPoint[] points = new GpPoint[lonLat.length / 2];
        for (int i = 0; i < points.length; i++) {
            line.addPoint(new Point(lonLat[2 * i], lonLat[2 * i + 1]));
            points[i] = new GpPoint(line.getPoint(i), "", "", i, 50 + i, 5, 1, 90, 0);
        }
        // insert returns the new ids, and the line's is the first.
        long id = off(() -> db.gpLineDao().insert(new GpLine(line, name, description)).get(0));
        for (GpPoint point : points) {
            // Points are written after the line so they can carry its id.
            point.lines_id = id;
        }
        off(() -> db.gpPointDao().insert(points));
        return id;
    }

    static List<GpPoint> points(Db db, long linesId) throws Exception {
        return off(() -> db.gpPointDao().queryWithLinesId(Collections.singletonList(linesId)));
    }

    /** Taps the function button, then the sheet's track/place entry; returns the track/place sheet. */
    static DialogFragment trackPlaceSheet(FragmentActivity activity) {
        activity.findViewById(R.id.button_function).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment more = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("more_dialog");
        more.getDialog().findViewById(R.id.layoutTrackPlace).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("track_place");
    }

    /** Clicks a button of the track/place sheet, opened from the map's function sheet. */
    static void trackPlaceButton(MainActivity activity, int id) {
        trackPlaceSheet(activity).getDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View sheet(FragmentActivity activity, String tag) {
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    }

    /** Stores a place (lines_id -1) with its tags and returns its id. */
    static long place(String name, double longitude, double latitude, String... tags) throws Exception {
        Db db = Db.getDb(RuntimeEnvironment.getApplication());
        return off(() -> {
            // Places use lines_id -1, unsaved fixes use 0, and points of a saved track use that
            // track's id. The tags are written in the same background call.
            long id = db.gpPointDao().insert(new GpPoint(new Point(longitude, latitude), name, "", 1, 0, 0, 0, 0, -1)).get(0);
            for (String tag : tags) {
                db.tagDao().insert(new Tag(id, tag));
            }
            return id;
        });
    }
}
