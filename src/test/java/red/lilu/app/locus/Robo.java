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

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mil.nga.sf.Point;
import red.lilu.app.locus.db.Db;
import red.lilu.app.locus.db.GpPoint;
import red.lilu.app.locus.db.Tag;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: launching the app as a user does, and waiting for the work it runs off the main thread.
 */
class Robo {
    static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO};

    /** Launches MainActivity and answers its permission request with the given answer. */
    static MainActivity launch(int answer) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (answer == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{answer, answer});
        return activity;
    }

    /** Runs the main looper until the condition holds, for up to 20 seconds. */
    static void until(Callable<Boolean> condition) throws Exception {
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

    /** Clicks a button of the track/place sheet, opened from the map's function sheet. */
    static void trackPlaceButton(MainActivity activity, int id) {
        activity.findViewById(R.id.button_function).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        sheet(activity, "more_dialog").findViewById(R.id.layoutTrackPlace).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        sheet(activity, "track_place").findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View sheet(FragmentActivity activity, String tag) {
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    }

    /** Runs a database call off the main thread, as Room requires. */
    static <T> T offMain(Callable<T> call) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            return executor.submit(call).get();
        } finally {
            executor.shutdown();
        }
    }

    /** Empties the database: the Db singleton, and so its data, outlives a test in the sandbox. */
    static void emptyDb() throws Exception {
        offMain(() -> {
            Db.getDb(RuntimeEnvironment.getApplication()).clearAllTables();
            return null;
        });
    }

    /** Stores a place (lines_id -1) with its tags and returns its id. */
    static long place(String name, double longitude, double latitude, String... tags) throws Exception {
        Db db = Db.getDb(RuntimeEnvironment.getApplication());
        return offMain(() -> {
            long id = db.gpPointDao().insert(new GpPoint(new Point(longitude, latitude), name, "", 1, 0, 0, 0, 0, -1)).get(0);
            for (String tag : tags) {
                db.tagDao().insert(new Tag(id, tag));
            }
            return id;
        });
    }
}
