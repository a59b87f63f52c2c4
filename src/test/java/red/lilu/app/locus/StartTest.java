/*
 * Robolectric tests of what MainActivity does once the user answers its permission request.
 * launch() runs the activity through setup, checks that it asked for fine location and audio
 * recording in one request, and answers that request with the given result. When the answer is a
 * grant, it also grants both permissions in the shadow application before the callback, so the
 * app's later checks agree with the answer. One test follows the grant path through the service,
 * the notice and a second launch; the other follows a refusal.
 */
package red.lilu.app.locus;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The order matters: assertArrayEquals compares element by element, so the activity must
     * request the two permissions in exactly this order.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO};

    private MainActivity launch(int answer) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // setup() has already taken the activity through create, start and resume, so the request
        // must have been made by then; the shadow only records it and shows no dialog.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        if (answer == PackageManager.PERMISSION_GRANTED) {
            // Without this grant, a permission check would still report denied after the callback,
            // and the relaunch in the first test would show the notice again.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        }
        // The callback is called directly because no system dialog exists here; it gets one answer
        // per requested permission, and both answers are the same.
        activity.onRequestPermissionsResult(request.requestCode, PERMISSIONS, new int[]{answer, answer});
        return activity;
    }

    @Test
    public void firstLaunchStartsServiceShowsNoticeOnceAndTheMap() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        MainActivity activity = launch(PackageManager.PERMISSION_GRANTED);

        // getNextStartedService removes the service start it returns, so the relaunch check below
        // sees a fresh start rather than this one.
        assertEquals(LocationService.class.getName(), application.getNextStartedService().getComponent().getClassName());
        Intent notice = shadowOf(activity).getNextStartedActivity();
        assertEquals(TipActivity.class.getName(), notice.getComponent().getClassName());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mapView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_function).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.button_group).getVisibility());

        // TipActivity is built from the intent MainActivity recorded, so it receives whatever
        // extras the main screen put there.
        TipActivity tip = Robolectric.buildActivity(TipActivity.class, notice).setup().get();
        tip.findViewById(R.id.button).performClick();
        assertTrue(tip.isFinishing());

        // Permissions are granted now: the next launch goes straight on and skips the notice.
        application.clearNextStartedActivities();
        // The queue was cleared just before, so a null here means this launch started no activity
        // at all, not merely that an older entry was taken.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals(LocationService.class.getName(), application.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void refusedPermissionToastsAndFinishes() {
        MainActivity activity = launch(PackageManager.PERMISSION_DENIED);

        // A refusal shows the permission_denied string as a toast, finishes the activity and
        // starts no service.
        assertEquals(activity.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
