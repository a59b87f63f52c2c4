/*
 * Exercises the offline map download end to end. A box is picked with two map taps reached through
 * the function sheet, and OfflineActivity downloads its tiles into tiles.sqlite under the external
 * downloads folder. A restarted map on the offline layer then draws a stored tile. An older tile
 * database must still open through OsmdroidDb, and cancelling must stop the download. setUp starts
 * fresh stub servers for each test. tearDown shuts them and, by reflection, closes OsmdroidDb's
 * static INSTANCE and sets it to null, so the next test opens the database in its own folder.
 * launch() stores the map type and starts MainActivity at a given view. selectBox() returns the
 * intent the second tap starts. storedTiles() reads the table directly as "key provider" strings.
 */
package red.lilu.app.locus;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.view.MotionEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.modules.SqlTileWriter;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import red.lilu.app.locus.db.OsmdroidDb;
import red.lilu.app.locus.db.OsmdroidTiles;
import red.lilu.app.locus.tool.ChinaCoordinateTransformUtil;
import red.lilu.app.locus.tool.Promise;
import stub.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StubServers servers;

    @Before
    public void setUp() {
        servers = StubServers.start(folder.getRoot());
    }

    @After
    public void tearDown() throws Exception {
        // The servers are shut before the database is reset, so no download request is still being
        // answered while the database closes.
        servers.shutdown();
        // The database is a process-wide singleton, but every Robolectric test has its own external files folder.
        Field instance = OsmdroidDb.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            ((OsmdroidDb) instance.get(null)).close();
            instance.set(null, null);
        }
    }

    /** Taps the map at that share of its size, as the gesture detector passes a confirmed single tap; returns the point tapped. */
    private GeoPoint tap(MapView map, float share) {
        // A share of 0.25 taps a quarter of the way in from the top-left corner and 0.75 three
        // quarters, so the two taps span the middle of the map.
        float x = map.getWidth() * share, y = map.getHeight() * share;
        // The tap goes straight to the overlay manager as a confirmed single tap, which skips
        // gesture detection.
        map.getOverlayManager().onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0), map);
        // The returned point comes from the map's own projection, so it is in the coordinates of
        // the layer shown.
        return (GeoPoint) map.getProjection().fromPixels((int) x, (int) y);
    }

    /** Function sheet -> offline sheet -> the given button, then taps at the map's upper-left and lower-right quarters. */
    private Intent selectBox(MainActivity activity, int button, GeoPoint[] taps) throws Exception {
        // Each dialog is found by its fragment tag once it exists: "more_dialog" first, then
        // "offline_map". The offline sheet's button picks the layer to download.
        activity.findViewById(R.id.button_function).performClick();
        Robo.until(() -> activity.getSupportFragmentManager().findFragmentByTag("more_dialog") != null);
        DialogFragment more = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("more_dialog");
        more.getDialog().findViewById(R.id.layoutOfflineMap).performClick();
        Robo.until(() -> activity.getSupportFragmentManager().findFragmentByTag("offline_map") != null);
        DialogFragment offline = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("offline_map");
        offline.getDialog().findViewById(button).performClick();

        MapView map = activity.findViewById(R.id.mapView);
        // Earlier starts are cleared, so the check after the first tap sees only what that tap
        // started.
        shadowOf(activity).clearNextStartedActivities();
        taps[0] = tap(map, 0.25f);
        // One tap alone starts nothing. The second tap completes the box and starts
        // OfflineActivity.
        assertNull(shadowOf(activity).peekNextStartedActivity());
        taps[1] = tap(map, 0.75f);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(OfflineActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private MainActivity launch(String mapType, double lat, double lon, double zoom) {
        // commit() writes synchronously, so the map type is in place before MainActivity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("locus", 0).edit()
                .putString("map_type", mapType).commit();
        MainActivity main = Robo.launch(PackageManager.PERMISSION_GRANTED);
        MapView map = main.findViewById(R.id.mapView);
        // Zoom and centre are set after launch and override whatever view was restored.
        map.getController().setZoom(zoom);
        map.getController().setCenter(new GeoPoint(lat, lon));
        return main;
    }

    private static File tilesFile(Context context) {
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "tiles.sqlite");
    }

    private Set<String> storedTiles(Context context) {
        Set<String> tiles = new HashSet<>();
        File file = tilesFile(context);
        // Both the database and the cursor close at the end of the try block. A row with key 7 and
        // provider satellite becomes "7 satellite". The file must already exist, since it is
        // opened read-only.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT key, provider FROM tiles", null)) {
            while (cursor.moveToNext()) {
                tiles.add(cursor.getLong(0) + " " + cursor.getString(1));
            }
        }
        return tiles;
    }

    @Test
    public void boxOnGcjLayerDownloadsTilesThatTheOfflineLayerDraws() throws Exception {
        MainActivity main = launch("google_cn_terrain", 39.93, 116.455, 13);
        GeoPoint[] taps = new GeoPoint[2];
        Intent intent = selectBox(main, R.id.button_google_cn_terrain, taps);

        // The taps are GCJ-02 on this layer; the box is WGS-84.
        assertEquals("terrain", intent.getStringExtra("offlineType"));
        BoundingBox box = intent.getParcelableExtra("boundingBox");
        // Turning the box corners back into GCJ-02 must give the two taps within 1e-5 degrees.
        double[] northWest = ChinaCoordinateTransformUtil.wgs84ToGcj02(box.getLonWest(), box.getLatNorth());
        double[] southEast = ChinaCoordinateTransformUtil.wgs84ToGcj02(box.getLonEast(), box.getLatSouth());
        assertEquals(taps[0].getLongitude(), northWest[0], 1e-5);
        assertEquals(taps[0].getLatitude(), northWest[1], 1e-5);
        assertEquals(taps[1].getLongitude(), southEast[0], 1e-5);
        assertEquals(taps[1].getLatitude(), southEast[1], 1e-5);
        // The west edge differs from the first tap by more than 1e-3 degrees, so the box really
        // was converted and not copied from the taps.
        assertTrue(taps[0].getLongitude() - box.getLonWest() > 1e-3);

        // Every second zoom from minZ: 10 and 12; keys as osmdroid reads archives, for osmdroid's tile numbers.
        intent.putExtra("minZ", 10).putExtra("maxZ", 13);
        // Tile x runs west to east and tile y north to south, so each loop starts at the west or
        // north edge. Only zooms 10 and 12 are expected, not 11 or 13.
        Set<String> expected = new HashSet<>();
        TileSystem tiles = MapView.getTileSystem();
        for (int z = 10; z <= 12; z += 2) {
            for (int x = tiles.getTileXFromLongitude(box.getLonWest(), z); x <= tiles.getTileXFromLongitude(box.getLonEast(), z); x++) {
                for (int y = tiles.getTileYFromLatitude(box.getLatNorth(), z); y <= tiles.getTileYFromLatitude(box.getLatSouth(), z); y++) {
                    expected.add(SqlTileWriter.getIndex(x, y, z) + " terrain");
                }
            }
        }
        // More than two tiles are expected, so the download covers several rows and columns.
        assertTrue(expected.size() > 2);

        // Each tile's first answer is a server error, which is not stored: the retry brings the tile.
        Set<String> failed = ConcurrentHashMap.newKeySet();
        servers.https.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // add() is true only on a path's first request, so that request gets a 500 and any
                // later one goes to the tile server.
                return failed.add(request.getPath()) ? new MockResponse().setResponseCode(500) : servers.tileServer.dispatch(request);
            }
        });

        OfflineActivity offline = Robolectric.buildActivity(OfflineActivity.class, intent).setup().get();
        TextView text = offline.findViewById(R.id.text);
        TextView button = offline.findViewById(R.id.button);
        // The activity signals the end by setting a fixed literal in its status text. The button
        // label then changes to the close literal checked below.
        Robo.until(() -> "完成^^".contentEquals(text.getText()));
        assertEquals("关闭", button.getText().toString());
        ProgressBar progress = offline.findViewById(R.id.progress);
        // Max and progress both equal the expected tile count, so a tile that needed a retry is
        // counted once.
        assertEquals(expected.size(), progress.getMax());
        assertEquals(expected.size(), progress.getProgress());
        // The stored set equals the expected set exactly, so nothing came from the 500 answers and
        // nothing from zooms 11 or 13.
        assertEquals(expected, storedTiles(offline));

        // After the download the same button closes the activity and restarts MainActivity. The
        // mask checks only NEW_TASK and CLEAR_TASK and ignores any other flags.
        button.performClick();
        assertTrue(offline.isFinishing());
        Intent restart = shadowOf(offline).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                restart.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));

        // A fresh map on the offline terrain layer draws the stored placeholder tile.
        RuntimeEnvironment.getApplication().getSharedPreferences("locus", 0).edit().putString("map_type", "terrain").commit();
        // The fresh map is built from the restart intent and reads the "terrain" map type stored
        // just before.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        MapView map = again.findViewById(R.id.mapView);
        // The centre of the downloaded box lies inside every zoom-12 tile range computed above.
        GeoPoint centre = new GeoPoint((box.getLatNorth() + box.getLatSouth()) / 2, (box.getLonWest() + box.getLonEast()) / 2);
        map.getController().setZoom(12.0);
        map.getController().setCenter(centre);
        // The tile index uses osmdroid's MapTileIndex for the tile under the centre at zoom 12.
        // Waiting until the provider holds it means the tile has been loaded before the map is
        // drawn.
        long index = MapTileIndex.getTileIndex(12, tiles.getTileXFromLongitude(centre.getLongitude(), 12),
                tiles.getTileYFromLatitude(centre.getLatitude(), 12));
        Robo.until(() -> map.getTileProvider().getMapTile(index) != null);
        Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bitmap));
        // One pixel just below the screen centre, inside the stored tile, is compared with a fixed
        // colour.
        assertEquals(Color.rgb(0x9C, 0xC0, 0xF9), bitmap.getPixel(map.getWidth() / 2, map.getHeight() / 2 + 3));
    }

    @Test
    public void version1TileDatabaseOpensWithItsTiles() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A version-1 database is built by hand: a tiles table keyed by key, one satellite row
        // with key 7, and user version 1.
        try (SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(tilesFile(app), null)) {
            v1.execSQL("CREATE TABLE tiles (key INTEGER PRIMARY KEY, provider TEXT, tile BLOB)");
            v1.execSQL("INSERT INTO tiles VALUES (7, 'satellite', x'01')");
            v1.setVersion(1);
        }
        // Opening it through OsmdroidDb and inserting a terrain tile with the same key 7 must keep
        // both rows. The old row survives the open, and one key can hold tiles of different
        // providers.
        OsmdroidDb db = OsmdroidDb.getDb(app);
        Robo.off(() -> db.tilesDao().insert(new OsmdroidTiles(7L, "terrain", new byte[]{2})));
        assertEquals(new HashSet<>(Arrays.asList("7 satellite", "7 terrain")), storedTiles(app));
    }

    @Test
    public void cancelStopsTheDownloadAndFinishes() throws Exception {
        MainActivity main = launch("google_cn_satellite", 39.9, 116.4, 10);
        GeoPoint[] taps = new GeoPoint[2];
        Intent intent = selectBox(main, R.id.button_google_cn_satellite, taps);
        // On a WGS-84 layer the box is the taps themselves.
        assertEquals("satellite", intent.getStringExtra("offlineType"));
        BoundingBox box = intent.getParcelableExtra("boundingBox");
        // On this layer the box is made straight from the two taps, and the two boxes are compared
        // through their text form.
        assertEquals(BoundingBox.fromGeoPoints(Arrays.asList(taps)).toString(), box.toString());

        // Zooms 10 to 16 make enough tiles that the cancel lands while the download is still
        // running.
        intent.putExtra("minZ", 10).putExtra("maxZ", 16);
        OfflineActivity offline = Robolectric.buildActivity(OfflineActivity.class, intent).setup().get();
        ProgressBar progress = offline.findViewById(R.id.progress);
        // Waiting for the first counted tile makes sure the download has started before it is
        // cancelled.
        Robo.until(() -> progress.getProgress() > 0);
        int count = progress.getMax();
        // While the download runs, the same button cancels it and finishes the activity.
        offline.findViewById(R.id.button).performClick();
        assertTrue(offline.isFinishing());

        // The stored count is read twice, 1.5 seconds apart. If it does not change and stays below
        // the total, the download really stopped.
        Thread.sleep(2000);
        int stored = storedTiles(offline).size();
        Thread.sleep(1500);
        assertEquals(stored, storedTiles(offline).size());
        assertTrue(stored + " of " + count, stored < count);
        // The status text shows the estimate of 20 KiB per tile, count * 1024 * 20 bytes, for
        // example 2,048,000 bytes for 100 tiles, formatted by humanReadableByteCount.
        assertEquals(String.format("数据大概%s", Promise.humanReadableByteCount(count * 1024 * 20)),
                ((TextView) offline.findViewById(R.id.text)).getText().toString());
    }
}
