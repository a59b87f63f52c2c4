/*
 * Robolectric tests of the group features in MainActivity, run against servers that start fresh in
 * a temporary folder for each test. A second member, Bob, is played by an OkHttp WebSocket plus
 * plain HTTP calls. Everything he receives lands in one queue, so the tests can check both content
 * and order. Helpers find sheets by fragment tag, fill fields and drive the main looper. After
 * each user action the tests idle the looper or poll server state, because the app's reactions
 * arrive asynchronously.
 */
package red.lilu.app.locus;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.textfield.TextInputLayout;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;
import stub.StubServers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GroupTest {
    private static final String SERVER = "https://locus.app.example:4000";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StubServers servers;
    private final OkHttpClient http = new OkHttpClient();
    /** The other member's phone: its socket and what it receives (texts and audio bytes). */
    private WebSocket bob;
    private ActivityController<MainActivity> app;
    /**
     * Text frames arrive as String and binary frames as ByteString, so tests poll with a timeout
     * and cast to what they expect next.
     */
    private final BlockingQueue<Object> bobGets = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        servers = StubServers.start(folder.getRoot());
    }

    @After
    public void tearDown() {
        // Destroying the activity closes its socket and unregisters its receivers from the (static) LocalBroadcastManager.
        if (app != null) app.pause().stop().destroy();
        if (bob != null) bob.cancel();
        servers.shutdown();
    }

    /** As Robo.launch, keeping the controller for tearDown. */
    private MainActivity launch() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        // Grants the permissions, then calls the result callback by hand with two granted results,
        // as if the user had accepted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Robo.PERMISSIONS);
        app.get().onRequestPermissionsResult(1, Robo.PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        return app.get();
    }

    private void bobJoins(String groupId) throws Exception {
        // The socket URL repeats SERVER's host and port under the wss scheme, so the two must
        // change together.
        bob = http.newWebSocket(new Request.Builder().url("wss://locus.app.example:4000/websocket").build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, okhttp3.Response response) {
                // The first frame joins Bob: the group id, the user id bob and the display name
                // Bob, separated by |.
                socket.send(groupId + "|bob|Bob");
            }

            @Override
            public void onMessage(WebSocket socket, String text) {
                bobGets.add(text);
            }

            @Override
            public void onMessage(WebSocket socket, ByteString bytes) {
                bobGets.add(bytes);
            }
        });
        // Waiting until the server lists Bob keeps him first in the member order that later
        // assertions spell out.
        Robo.until(() -> members(groupId).contains("Bob"));
    }

    private String post(String path, RequestBody body) throws Exception {
        return http.newCall(new Request.Builder().url(SERVER + path).post(body).build()).execute().body().string();
    }

    private String members(String groupId) throws Exception {
        return http.newCall(new Request.Builder().url(SERVER + "/user?groupId=" + groupId).build()).execute().body().string();
    }

    private void bobIsAt(double lon, double lat) throws Exception {
        // Always reports for group hike and user bob with accuracy 8, sending the numbers as their
        // Java decimal text.
        post("/location", new FormBody.Builder().add("groupId", "hike").add("userId", "bob")
                .add("lon", "" + lon).add("lat", "" + lat).add("acc", "8").build());
    }

    private static Marker markerAt(MapView map, double lon, double lat) {
        for (Overlay overlay : map.getOverlays()) {
            // Exact == on doubles: the marker must sit at precisely the posted value, such as
            // 114.31, with no rounding on the way.
            if (overlay instanceof Marker && ((Marker) overlay).getPosition().getLongitude() == lon
                    && ((Marker) overlay).getPosition().getLatitude() == lat) {
                return (Marker) overlay;
            }
        }
        return null;
    }

    private static DialogFragment sheet(MainActivity activity, String tag) throws Exception {
        // Waits until the fragment manager holds a fragment under that tag, then returns it.
        Robo.until(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * layout must be the id of a TextInputLayout; the text is set on its EditText.
     */
    private static void type(DialogFragment sheet, int layout, String text) {
        ((TextInputLayout) sheet.getDialog().findViewById(layout)).getEditText().setText(text);
    }

    private static DialogFragment groupInfo(MainActivity activity) throws Exception {
        shadowOf(Looper.getMainLooper()).idle(); // lets the last sheet go
        // Each call clicks the group button again, so every action on group info gets a freshly
        // opened sheet.
        activity.findViewById(R.id.button_group).performClick();
        return sheet(activity, "group_info");
    }

    @Test
    public void joinShareLocationsShowInfoRenameAndLeave() throws Exception {
        MainActivity activity = launch();
        bobJoins("hike");
        activity.findViewById(R.id.button_function).performClick();
        sheet(activity, "more_dialog").getDialog().findViewById(R.id.layoutGroup).performClick();
        DialogFragment group = sheet(activity, "group");
        type(group, R.id.layout_code, "hike");
        group.getDialog().findViewById(R.id.button_join).performClick();

        // No name stored: the name sheet comes first and refuses an empty name.
        DialogFragment name = sheet(activity, "dialog_user_name");
        // With an empty name, the sheet must still be attached after idling and the group button
        // must stay hidden.
        name.getDialog().findViewById(R.id.button_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(name.isAdded());
        assertEquals(View.GONE, activity.findViewById(R.id.button_group).getVisibility());
        type(name, R.id.layout_name, "Ann");
        name.getDialog().findViewById(R.id.button_ok).performClick();
        // The member list is compared as exact JSON text, so order and quoting both matter.
        Robo.until(() -> members("hike").equals("[\"Bob\",\"Ann\"]"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_group).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_group_location).getVisibility());

        // My position reaches Bob.
        Location location = new Location("gps");
        location.setLongitude(114.3);
        location.setLatitude(30.6);
        location.setAccuracy(5);
        // The activity listens for this action name and expects the Location in the data extra.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent(LocationService.class.getName() + ":location").putExtra("data", location));
        shadowOf(Looper.getMainLooper()).idle();
        String userId = activity.getSharedPreferences("locus", Context.MODE_PRIVATE).getString("user_id", null);
        // The frame format is userId|name|lon,lat,accuracy, and the float accuracy 5 prints as
        // 5.0, so an id u1 would give u1|Ann|114.3,30.6,5.0.
        assertEquals(userId + "|Ann|114.3,30.6,5.0", bobGets.poll(10, TimeUnit.SECONDS));

        // Bob's position draws a marker with his name; his next position moves it.
        MapView map = activity.findViewById(R.id.mapView);
        bobIsAt(114.31, 30.61);
        Robo.until(() -> markerAt(map, 114.31, 30.61) != null);
        Marker marker = markerAt(map, 114.31, 30.61);
        Marker named = new Marker(map);
        named.setTextIcon("Bob");
        // A marker given the text icon Bob is built locally and its bitmap compared pixel for
        // pixel, showing that the map marker carries his name.
        assertTrue(((BitmapDrawable) marker.getIcon()).getBitmap().sameAs(((BitmapDrawable) named.getIcon()).getBitmap()));
        bobIsAt(114.32, 30.62);
        // The same Marker instance must end at the new position, not a second marker.
        Robo.until(() -> markerAt(map, 114.32, 30.62) == marker);

        // Zoom to the group frames me and Bob where he is now.
        activity.findViewById(R.id.button_group_location).performClick();
        // Two seconds of looper time let the map's pending moves finish before the center is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Ann is at 114.3, 30.6 and Bob is now at 114.32, 30.62, so the framed center is their
        // midpoint, 114.31, 30.61, within 0.001.
        assertEquals(30.61, map.getMapCenter().getLatitude(), 0.001);
        assertEquals(114.31, map.getMapCenter().getLongitude(), 0.001);
        assertTrue(map.getZoomLevelDouble() > 12);

        // Group info lists the members; copy puts the invitation with the code on the clipboard.
        DialogFragment info = groupInfo(activity);
        // Names are joined with newlines in join order.
        assertEquals("Bob\nAnn", ((TextView) info.getDialog().findViewById(R.id.textViewUsers)).getText().toString());
        info.getDialog().findViewById(R.id.buttonCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The code appears inside curly quotes in the invitation text.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("“hike”"));

        // Change my name: the server's member list shows the new one.
        groupInfo(activity).getDialog().findViewById(R.id.buttonChangeMyName).performClick();
        name = sheet(activity, "dialog_user_name");
        type(name, R.id.layout_name, "Anna");
        name.getDialog().findViewById(R.id.button_ok).performClick();
        // Renaming keeps Ann's place in the list; only her name changes.
        Robo.until(() -> members("hike").equals("[\"Bob\",\"Anna\"]"));

        // Leave: the socket closes and the group buttons hide.
        groupInfo(activity).getDialog().findViewById(R.id.buttonExit).performClick();
        // Only Bob remains once Ann has left.
        Robo.until(() -> members("hike").equals("[\"Bob\"]"));
        assertEquals(View.GONE, activity.findViewById(R.id.button_group).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.button_group_location).getVisibility());
    }

    private static MotionEvent touch(int action, long downTime, long eventTime) {
        // Every touch lands at x 100, y 200 with no meta state; only the action and the times
        // vary.
        return MotionEvent.obtain(downTime, eventTime, action, 100, 200, 0);
    }

    /** Runs the main looper and the fake clock (ExoPlayer's thread waits on it) until the condition holds or the real time is up. */
    private static boolean run(Callable<Boolean> condition, long millis) throws Exception {
        // The deadline is in real time, while each pass moves the looper clock 50 ms and sleeps
        // only 10 ms, so app time runs ahead of real time. The final call decides the result, so a
        // condition met right at the deadline still counts.
        long end = System.currentTimeMillis() + millis;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        return condition.call();
    }

    @Test
    public void joiningAgainOrClosingBeforeNamingLeavesTheGroup() throws Exception {
        MainActivity activity = launch();
        activity.onDialogFragmentGroupJoin("hike");
        activity.onDialogFragmentGroupJoin("camp"); // tearDown closes the activity
        // With no name ever entered, neither join reaches the group, so its button stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.button_group).getVisibility());
    }

    private static int recorderState(MainActivity activity) throws Exception {
        // Reads the private field audioMediaRecorder by reflection, so renaming that field breaks
        // these tests with NoSuchFieldException.
        Field recorder = MainActivity.class.getDeclaredField("audioMediaRecorder");
        recorder.setAccessible(true);
        return shadowOf((MediaRecorder) recorder.get(activity)).getState();
    }

    @Test
    public void restoredGroupPlaysSpeechAndSendsHeldRecording() throws Exception {
        // The preference file name and keys must match the app's; apply updates the in-memory
        // values at once, before launch reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("locus", Context.MODE_PRIVATE).edit()
                .putString("user_id", "ann").putString("user_name", "Ann").putString("group_id", "hike").apply();
        bobJoins("hike");
        MainActivity activity = launch(); // group_id is stored: the launch rejoins
        Robo.until(() -> members("hike").equals("[\"Bob\",\"Ann\"]"));

        // Bob speaks (a WAV, which ExoPlayer plays here): his name shows while it plays.
        byte[] wav = IOUtils.toByteArray(activity.getResources().openRawResource(R.raw.di));
        post("/audio?groupId=hike&userId=bob", RequestBody.create(MediaType.get("audio/3gpp"), wav));
        View speak = activity.findViewById(R.id.layout_group_speak);
        Robo.until(() -> speak.getVisibility() == View.VISIBLE);
        assertEquals("Bob", ((TextView) activity.findViewById(R.id.textViewGroupSpeak)).getText().toString());
        // Playback runs on ExoPlayer's thread against the looper clock, so run must keep advancing
        // that clock until the banner hides.
        assertTrue(run(() -> speak.getVisibility() == View.GONE, 20000));

        // A hold under two seconds records nothing.
        MapView map = activity.findViewById(R.id.mapView);
        View recording = activity.findViewById(R.id.layout_audio_record);
        // Event times come from SystemClock.uptimeMillis, which under Robolectric follows the
        // looper clock.
        long down = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, down, down));
        map.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, down, down + 500));
        // Three seconds of running must pass without the recording panel ever showing.
        assertFalse(run(() -> recording.getVisibility() == View.VISIBLE, 3000));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorderState(activity));

        // Sliding up while recording cancels it and lets the microphone go.
        down = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, down, down));
        // The panel shows only once run has advanced the clock past the hold threshold.
        assertTrue(run(() -> recording.getVisibility() == View.VISIBLE, 20000));
        // y goes from 200 to -10, above the map's top edge, which counts as sliding up.
        map.dispatchTouchEvent(MotionEvent.obtain(down, down + 2500, MotionEvent.ACTION_MOVE, 100, -10, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(down, down + 2600, MotionEvent.ACTION_UP, 100, -10, 0));
        // This is checked without idling, so the cancel must take effect during the up event
        // itself.
        assertEquals(View.GONE, recording.getVisibility());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorderState(activity));

        // A longer hold plays the tip and records (the test writes the microphone's bytes); the release sends them.
        down = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, down, down));
        assertTrue(run(() -> recording.getVisibility() == View.VISIBLE, 20000));
        // This must be the file that the app records into and later sends.
        File record = new File(activity.getExternalCacheDir(), "record.3gp");
        byte[] voice = {1, 2, 3, 4, 5};
        FileUtils.writeByteArrayToFile(record, voice);
        Thread.sleep(1100); // the app times the recording with System.currentTimeMillis (real time here)
        map.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, down, down + 3500));
        assertEquals(View.GONE, recording.getVisibility());
        // A text header, ann|Ann, comes first and the audio follows as a binary frame; both sit in
        // one queue, so their order is checked too.
        assertEquals("ann|Ann", bobGets.poll(10, TimeUnit.SECONDS));
        assertArrayEquals(voice, ((ByteString) bobGets.poll(10, TimeUnit.SECONDS)).toByteArray());
        assertFalse(record.exists());
        // An immediate poll finds nothing, so neither the short hold nor the cancelled slide sent
        // any frame.
        assertNull(bobGets.poll());
    }
}
