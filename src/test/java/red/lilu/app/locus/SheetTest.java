/*
 * Tests the main screen's function sheet, the fragment tagged more_dialog. One test checks that
 * each entry opens its screen or sheet; the other checks that starting recording shows a
 * battery-optimisation tip only when the app is not exempt, and that the tip leads to the system
 * request, with a toast when that request is cancelled.
 */
package red.lilu.app.locus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SheetTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        // Permissions are granted first, so launching raises no permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Robo.PERMISSIONS);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clears activities started during launch, so the next started activity is the one the
        // about entry opens.
        shadowOf(activity).clearNextStartedActivities();
    }

    /**
     * Idles first so pending fragment transactions commit; returns null when no fragment carries
     * the tag.
     */
    private DialogFragment sheet(String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Opens the function sheet and clicks one of its entries. */
    private void function(int id) {
        activity.findViewById(R.id.button_function).performClick();
        sheet("more_dialog").getDialog().findViewById(id).performClick();
    }

    @Test
    public void functionSheetOpensEachScreen() {
        function(R.id.textViewAppInfo);
        Intent about = shadowOf(activity).getNextStartedActivity();
        // The captured intent is replayed to build the about screen for inspection.
        AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("版本：1.0", ((TextView) aboutActivity.findViewById(R.id.text_version)).getText().toString());
        ArrayList<View> name = new ArrayList<>();
        aboutActivity.getWindow().getDecorView().findViewsWithText(name, "里路", View.FIND_VIEWS_WITH_TEXT);
        // The first view whose text contains that string must be visible.
        assertEquals(View.VISIBLE, name.get(0).getVisibility());

        // The function sheet is reopened for each entry, and each opens its own fragment tag.
        function(R.id.layoutOfflineMap);
        assertNotNull(sheet("offline_map"));
        function(R.id.layoutGroup);
        assertNotNull(sheet("group"));
        function(R.id.layoutTrackPlace);
        assertNotNull(sheet("track_place"));
    }

    @Test
    public void recordingAsksToLeaveBatteryOptimisation() {
        PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // Exempt from battery optimisation, starting recording shows no tip.
        shadowOf(power).setIgnoringBatteryOptimizations("red.lilu.app.locus", true);
        function(R.id.layoutTrackPlace);
        View recording = sheet("track_place").getDialog().findViewById(R.id.switch_track);
        recording.performClick();
        assertNull(sheet("dialog_tip_battery_optimizations"));
        // This tap stops recording, so the next one starts it again with the exemption removed.
        recording.performClick();

        shadowOf(power).setIgnoringBatteryOptimizations("red.lilu.app.locus", false);
        recording.performClick();
        // Confirming the tip starts the system request for this package.
        sheet("dialog_tip_battery_optimizations").getDialog().findViewById(R.id.buttonUnderstand).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.intent.getAction());
        assertEquals("package:red.lilu.app.locus", request.intent.getDataString());
        // A cancelled result counts as denial and shows the denied toast.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.IgnoringBatteryOptimizations_denied), ShadowToast.getTextOfLatestToast());
    }
}
