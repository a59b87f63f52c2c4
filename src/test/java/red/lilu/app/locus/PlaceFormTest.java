/*
 * Tests the place form together with its degree-minute-second and GCJ-02 sub-forms. form() builds
 * PlaceFormActivity and waits until the confirm button is wired. type() and text() write and read
 * TextViews. typeDms() fills the six DMS fields and confirms. tags() and saved() read the database
 * through Robo.off. The tests cover adding a place from the map centre on a GCJ layer and then
 * editing it from PlaceActivity, refusing empty or sign-only input, and the sub-forms handing back
 * WGS-84 values. setUp empties the database before each test.
 */
package red.lilu.app.locus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import red.lilu.app.locus.db.Db;
import red.lilu.app.locus.db.GpPoint;
import red.lilu.app.locus.tool.ChinaCoordinateTransformUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaceFormTest {
    /**
     * The order is longitude degrees, minutes and seconds, then latitude degrees, minutes and
     * seconds. The values passed to typeDms follow the same order.
     */
    private static final int[] DMS = {R.id.text_lon_d, R.id.text_lon_m, R.id.text_lon_s, R.id.text_lat_d, R.id.text_lat_m, R.id.text_lat_s};
    private final Db db = Db.getDb(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        Robo.emptyDb();
    }

    private static PlaceFormActivity form(Intent intent) throws Exception {
        PlaceFormActivity form = Robolectric.buildActivity(PlaceFormActivity.class, intent).setup().get();
        // The buttons are wired once the tag query is back.
        Robo.until(() -> form.findViewById(R.id.button_confirm).hasOnClickListeners());
        return form;
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void typeDms(Activity dms, String... values) {
        // values needs at least six entries, one for each field in DMS.
        for (int i = 0; i < DMS.length; i++) {
            type(dms, DMS[i], values[i]);
        }
        dms.findViewById(R.id.button_confirm).performClick();
    }

    private List<String> tags(long id) throws Exception {
        List<String> tags = Robo.off(() -> db.tagDao().query(id));
        // Sorting gives a stable order, so the result can be compared with sorted List.of
        // literals.
        tags.sort(null);
        return tags;
    }

    /**
     * Returns the first place with that name, or null. The edit test uses the null to show that a
     * rename left no row under the old name.
     */
    private GpPoint saved(String name) throws Exception {
        for (GpPoint point : Robo.off(() -> db.gpPointDao().queryPlace())) {
            if (point.name.equals(name)) {
                return point;
            }
        }
        return null;
    }

    @Test
    public void addFromMapCentreOnGcjLayerWithTagsThenEditReplacesIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // amap makes the map show GCJ-02 and the form must get WGS-84. commit() stores both values
        // before the activity starts.
        app.getSharedPreferences("locus", Context.MODE_PRIVATE).edit().putString("map_type", "amap").putString("map_zoom", "18.0").commit();
        // Spring is created with the tag "water", so the form offers a "water" chip to click.
        Robo.place("Spring", 110, 30, "water");
        MainActivity main = Robo.launch(PackageManager.PERMISSION_GRANTED);
        // Clearing earlier starts makes the next started activity the one the add button opens.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        Robo.trackPlaceButton(main, R.id.button_place_add);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PlaceFormActivity.class.getName(), intent.getComponent().getClassName());
        // The map shows the default centre 114.2870, 30.5498 in GCJ-02; the form gets it in WGS-84.
        double longitude = intent.getDoubleExtra("longitude", 0);
        double latitude = intent.getDoubleExtra("latitude", 0);
        assertEquals(114.2870, longitude, 1e-4);
        assertEquals(30.5498, latitude, 1e-4);

        PlaceFormActivity form = form(intent);
        // The longitude field starts empty. Only button_center copies the centre from the intent
        // into it.
        assertEquals("", text(form, R.id.text_longitude));
        form.findViewById(R.id.button_center).performClick();
        assertEquals(String.valueOf(longitude), text(form, R.id.text_longitude));
        type(form, R.id.text_name, "Camp");
        // The tag text holds two words separated by a space. With the "water" chip clicked, the
        // saved tags are bridge, river and water.
        type(form, R.id.text_tag, "river bridge");
        PlaceListTest.chip(form, "water").performClick();
        form.findViewById(R.id.button_confirm).performClick();
        Robo.until(form::isFinishing);
        assertEquals(form.getString(R.string.tip_save_done), ShadowToast.getTextOfLatestToast());
        GpPoint camp = saved("Camp");
        // A zero tolerance means the latitude from the intent is stored unchanged.
        assertEquals(latitude, camp.geometry.getY(), 0);
        assertEquals(List.of("bridge", "river", "water"), tags(camp.id));

        // Edit it from the list of places: same id, the new tag list.
        Robo.trackPlaceButton(main, R.id.button_place_view);
        PlaceActivity places = Robolectric.buildActivity(PlaceActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        Robo.until(() -> PlaceListTest.row(places, "Camp") != null);
        PlaceListTest.row(places, "Camp").findViewById(R.id.edit).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(places).getNextStartedActivityForResult();
        PlaceFormActivity editForm = form(edit.intent);
        // The centre button is hidden when the form edits an existing place.
        assertEquals(View.GONE, editForm.findViewById(R.id.button_center).getVisibility());
        assertEquals("Camp", text(editForm, R.id.text_name));
        // Clicking the river chip drops river from the tags, and typing ford adds ford, so bridge,
        // river, water becomes bridge, ford, water.
        PlaceListTest.chip(editForm, "river").performClick();
        type(editForm, R.id.text_name, "Camp 2");
        type(editForm, R.id.text_tag, "ford");
        editForm.findViewById(R.id.button_confirm).performClick();
        Robo.until(editForm::isFinishing);
        // Still two places, Spring and the renamed one, so the edit updated Camp's row instead of
        // adding one.
        assertEquals(2, Robo.off(() -> db.gpPointDao().queryPlace()).size());
        assertNull(saved("Camp"));
        assertEquals(camp.id, saved("Camp 2").id);
        assertEquals(List.of("bridge", "ford", "water"), tags(camp.id));

        // Handing the form's result back to the list is what makes it show "Camp 2".
        shadowOf(places).receiveResult(edit.intent, Activity.RESULT_OK, null);
        Robo.until(() -> PlaceListTest.row(places, "Camp 2") != null);
    }

    @Test
    public void emptyNameOrCoordinatesAreRefused() throws Exception {
        PlaceFormActivity form = form(new Intent(RuntimeEnvironment.getApplication(), PlaceFormActivity.class));
        // Confirming an empty form marks all three fields with the required-input error.
        form.findViewById(R.id.button_confirm).performClick();
        for (int id : new int[]{R.id.text_longitude, R.id.text_latitude, R.id.text_name}) {
            assertEquals(form.getString(R.string.tip_input_required), ((TextView) form.findViewById(id)).getError().toString());
        }

        type(form, R.id.text_longitude, "116");
        type(form, R.id.text_name, "Camp");
        form.findViewById(R.id.button_confirm).performClick();
        // With the latitude still empty, confirming leaves the form open even after queued work
        // has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(form.isFinishing());

        // A sign alone is no number.
        type(form, R.id.text_latitude, "-");
        // A latitude of "-" alone gives the required-input toast, and nothing is saved.
        form.findViewById(R.id.button_confirm).performClick();
        assertEquals(form.getString(R.string.tip_input_required), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        assertTrue(Robo.off(() -> db.gpPointDao().queryPlace()).isEmpty());
    }

    @Test
    public void dmsAndGcjSubFormsFillTheFormInWgs84() throws Exception {
        PlaceFormActivity form = form(new Intent(RuntimeEnvironment.getApplication(), PlaceFormActivity.class));

        form.findViewById(R.id.button_dms).performClick();
        ShadowActivity.IntentForResult request = shadowOf(form).getNextStartedActivityForResult();
        PlaceDmsFormActivity dms = Robolectric.buildActivity(PlaceDmsFormActivity.class, request.intent).setup().get();
        // 116°23'29" gives 116 + 23/60 + 29/3600 = 116.39139, and 39°54'27" gives 39 + 54/60 +
        // 27/3600 = 39.9075.
        typeDms(dms, "116", "23", "29", "39", "54", "27");
        // The DMS form's result intent is passed back to the place form as if the sub-activity had
        // returned.
        shadowOf(form).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(dms).getResultIntent());
        assertEquals(116.39139, Double.parseDouble(text(form, R.id.text_longitude)), 1e-5);
        assertEquals(39.9075, Double.parseDouble(text(form, R.id.text_latitude)), 1e-5);

        form.findViewById(R.id.button_gcj).performClick();
        request = shadowOf(form).getNextStartedActivityForResult();
        PlaceGcjFormActivity gcj = Robolectric.buildActivity(PlaceGcjFormActivity.class, request.intent).setup().get();
        type(gcj, R.id.text_longitude, "116.404");
        type(gcj, R.id.text_latitude, "39.915");
        gcj.findViewById(R.id.button_confirm).performClick();
        shadowOf(form).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(gcj).getResultIntent());
        type(form, R.id.text_name, "Gate");
        form.findViewById(R.id.button_confirm).performClick();
        Robo.until(form::isFinishing);
        // The saved point must equal gcj02ToWgs84 of the typed values exactly, so the form
        // converts the GCJ-02 input to WGS-84 before saving.
        double[] wgs = ChinaCoordinateTransformUtil.gcj02ToWgs84(116.404, 39.915);
        assertEquals(wgs[0], saved("Gate").geometry.getX(), 0);
        assertEquals(wgs[1], saved("Gate").geometry.getY(), 0);
    }

    @Test
    public void dmsWestAndSouthAreNegativeAndBadInputIsRefused() {
        PlaceDmsFormActivity dms = Robolectric.buildActivity(PlaceDmsFormActivity.class).setup().get();
        // The west and south toggles flip the signs, giving -116.39139 and -39.9075 for the same
        // digits.
        dms.findViewById(R.id.lonWest).performClick();
        dms.findViewById(R.id.latSouth).performClick();
        typeDms(dms, "116", "23", "29", "39", "54", "27");
        assertEquals(-116.39139, shadowOf(dms).getResultIntent().getDoubleExtra("longitude", 0), 1e-5);
        assertEquals(-39.9075, shadowOf(dms).getResultIntent().getDoubleExtra("latitude", 0), 1e-5);

        // A blank field, and more than 180 degrees.
        for (String degrees : new String[]{"", "181"}) {
            PlaceDmsFormActivity again = Robolectric.buildActivity(PlaceDmsFormActivity.class).setup().get();
            // Resetting the toasts means the toast read afterwards comes from this attempt only.
            ShadowToast.reset();
            typeDms(again, degrees, "1", "1", "1", "1", "1");
            assertEquals(again.getString(R.string.tip_input_required), ShadowToast.getTextOfLatestToast());
            assertFalse(again.isFinishing());
        }
    }
}
