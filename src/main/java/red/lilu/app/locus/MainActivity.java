/*
 * The map screen of the app, built on an osmdroid MapView. It shows either an online tile layer or
 * an offline tile source, and draws saved tracks, places and id-0 track points that the Db query
 * tasks load. Stored coordinates are WGS84; whenever the chosen map type uses GCJ-02 tiles, each
 * point is shifted on the way in and shifted back on the way out. After the permission check it
 * starts LocationService and listens for its location and orientation broadcasts through
 * LocalBroadcastManager. The group feature shares positions and short voice clips over a
 * WebSocket, with push-to-talk driven by long presses on the map. SharedPreferences hold the map
 * type, center and zoom, the follow and recording flags, and the user id, user name and group id
 * across launches.
 */
package red.lilu.app.locus;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.material.button.MaterialButton;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.annotation.Nullable;

import mil.nga.sf.LineString;
import mil.nga.sf.Point;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.apache.commons.io.FileUtils;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.TilesOverlay;

import red.lilu.app.locus.compatible.Version1Task;
import red.lilu.app.locus.db.Db;
import red.lilu.app.locus.db.GpLine;
import red.lilu.app.locus.db.GpLineQueryTask;
import red.lilu.app.locus.db.GpPoint;
import red.lilu.app.locus.db.GpPointPlaceQueryTask;
import red.lilu.app.locus.db.GpPointQueryTask;
import red.lilu.app.locus.db.ImportTask;
import red.lilu.app.locus.tool.ChinaCoordinateTransformUtil;
import red.lilu.app.locus.tool.Promise;

/**
 * Implements every dialog's listener interface, so the dialogs shown from here report their button
 * clicks and choices back through the callbacks below.
 */
public class MainActivity
        extends FragmentActivity
        implements DialogFragmentTip.Listener, DialogFragmentFunction.Listener
        , DialogFragmentMapLayerType.Listener, DialogFragmentOfflineMap.Listener, DialogFragmentGroup.Listener, DialogFragmentGroupInfo.Listener,
        DialogFragmentTrackPlace.Listener, DialogFragmentUserName.Listener
{
    /**
     * Log tag shared by every Log call in this class.
     */
    private static final String T = "调试";

    /**
     * These request codes are shared by requestPermissions, DialogFragmentTip and
     * startActivityForResult, and onActivityResult and onDialogFragmentTipButtonClick dispatch on
     * them, so each must stay distinct.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 1;
    private static final int REQUEST_CODE_BATTERY_OPTIMIZATIONS = 2;
    private static final int REQUEST_CODE_MY_TRACK = 3;
    private static final int REQUEST_CODE_MY_PLACE = 4;
    private static final int REQUEST_CODE_IMPORT = 5;
    private static final int REQUEST_CODE_VERSION1 = 6;

    /**
     * Maps an online map type key to its TilesOverlay and is filled by initMapOverlay. Whether a
     * key is present is what decides between switchOnline and switchOffline, so any type missing
     * from this map is treated as offline.
     */
    private HashMap<String, TilesOverlay> mapOverlayMap = new HashMap<>();
    private Gson gson = new Gson();
    /**
     * Pattern "0" rounds to a whole number, e.g. an altitude of 52.6 is shown as "53".
     */
    private static final DecimalFormat INT_FORMAT = new DecimalFormat("0");
    /**
     * Five decimals, e.g. a longitude of 114.287012 is shown as "114.28701".
     */
    private static final DecimalFormat XY_FORMAT = new DecimalFormat("0.00000");

    /**
     * Both permissions are requested together; lackPermission reports true if either one is
     * denied.
     */
    private static final String[] PERMISSION_ARRAY = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.RECORD_AUDIO,
    };

    private Db db;
    private SharedPreferences preferences;
    /**
     * Set by selectOfflineBox after the second tap, already converted to WGS84 when the map type
     * is GCJ-02, and handed to OfflineActivity.
     */
    private BoundingBox offlineBoundingBox;
    /**
     * Either "satellite" or "terrain", set by onDialogFragmentOfflineMapClick before the box
     * selection starts.
     */
    private String offlineType = "satellite";
    private MapView mapView;
    private Marker myLocationMarker;
    private LocalBroadcastManager broadcastManager;
    private LocationBroadcastReceiver locationBroadcastReceiver;
    private OrientationBroadcastReceiver orientationBroadcastReceiver;
    /**
     * Track id to that track's polyline and name marker. Keeping them keyed lets
     * updateTrackOverlay add only new tracks and remove only tracks that dropped out of the query
     * result.
     */
    private HashMap<Long, List<Overlay>> trackOverlayMap = new HashMap<>();
    /**
     * Place markers, which updatePlaceOverlay removes and rebuilds as a whole each time.
     */
    private ArrayList<Overlay> placeOverlayList = new ArrayList<>();
    /**
     * Markers for the id-0 track points, which updateUnSaveTrack removes and rebuilds as a whole
     * each time.
     */
    private ArrayList<Overlay> trackPlaceOverlayList = new ArrayList<>();
    /**
     * The tap-capturing overlay, present only while an offline box is being picked; the second tap
     * removes it.
     */
    private MapEventsOverlay offlineSelectOverlay;
    /**
     * The red selection box. It stays on the map until the next onResume removes it.
     */
    private Polygon offlinePolygon;
    private Intent locationServiceIntent;
    private TextView textViewAltitude, textViewLon, textViewLat, textViewAccuracy;
    private MaterialButton button_current_location, button_group, button_group_location;
    /**
     * The latest fix from LocationBroadcastReceiver, null until the first broadcast; the
     * current-location and group-location buttons check for that.
     */
    private Location location;
    /**
     * The touch-down Y of the current press; an upward drag of more than 200 pixels from here
     * cancels the recording.
     */
    private Float mapViewTouchYOfAudioCancel = null;
    /**
     * A random UUID created once in permissionOk and kept in preferences, so it survives restarts.
     */
    private String userId = null;
    private String userName = null;
    /**
     * Non-null exactly while a group is active. The touch listener, the location receiver, the
     * socket's reconnect logic and onDestroy all test it.
     */
    private String groupId = null;
    private WebSocket audioWebSocket;
    private MediaRecorder audioMediaRecorder;
    /**
     * Wall-clock time when the recorder actually started. Zero means it never started, and
     * ACTION_UP then skips stop and send.
     */
    private long audioMediaRecorderTimeBegin = 0;
    /**
     * Non-null from touch-down until the press ends, is cancelled by dragging, or the recorder
     * fails to start. It also serves as the "press-to-talk in progress" flag.
     */
    private Timer audioRecordDelayTimer;
    /**
     * The most recently received clip. The playback end listener deletes whatever file this points
     * to.
     */
    private File audioPlayFile;
    /**
     * A fixed record.3gp in the external cache. Every recording overwrites it, so it is copied
     * before being sent.
     */
    private File audioRecordFile;
    private TextView textViewGroupSpeak;
    private LinearLayout layout_audio_record;
    private LinearLayout layout_group_speak;
    private AnimationDrawable image_audio_record_animation;
    private AnimationDrawable image_group_volume_animation;
    private DataSource.Factory dataSourceFactory;
    private SimpleExoPlayer player;
    private SimpleExoPlayer tipPlayer;
    /**
     * Filled from the text message that precedes a clip; audioPlay shows the name.
     */
    private String audioSpeakUserId = null;
    private String audioSpeakUserName = null;
    /**
     * The raw resource that tipPlay last started. The tipPlayer end listener reads it to tell the
     * recording cue from other tips.
     */
    private int tipRawId;
    /**
     * Teammate user id to last reported position and map marker, filled by groupLocationUpdate and
     * cleared by groupDestroy.
     */
    private Map<String, GroupLocationInfo> groupLocationMap = new HashMap<>();

    /**
     * Returns true as soon as any listed permission is denied. For example, location granted but
     * audio denied gives true.
     */
    private boolean lackPermission(){
        for(String item : PERMISSION_ARRAY){
            if(ContextCompat.checkSelfPermission(this, item)
                    == PackageManager.PERMISSION_DENIED){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the system advises a rationale for any listed permission. onCreate uses this
     * to decide between showing the explanation dialog and requesting directly.
     */
    private boolean explanationPermission(){
        for(String item : PERMISSION_ARRAY){
            if(ActivityCompat.shouldShowRequestPermissionRationale(
                    this, item)){
                return true;
            }
        }
        return false;
    }

    /**
     * The answer arrives in onRequestPermissionsResult; only this one permission request is ever
     * made, so that method does not check the code.
     */
    private void requestPermission(){
        ActivityCompat.requestPermissions(this
                , PERMISSION_ARRAY, REQUEST_CODE_PERMISSIONS);
    }

    /**
     * Any single denial closes the screen with a toast. Only a full grant continues to
     * permissionOk, which starts the service and restores state.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An interrupted request returns no results, which grants nothing.
        boolean isPermissionsAllGranted = grantResults.length > 0;
        // Stops at the first denied entry, since one denial is enough to fail.
        for(int item : grantResults){
            if(item == PackageManager.PERMISSION_DENIED){
                isPermissionsAllGranted = false;
                break;
            }
        }
        if(!isPermissionsAllGranted){
            Toast.makeText(getApplicationContext(), R.string.permission_denied,
                    Toast.LENGTH_LONG).show();
            finish();
        }
        else {
            permissionOk();
        }
    }

    /**
     * Compares the installed version code with the one UpdateGetInfoTask reports and opens
     * UpdateActivity only when the remote one is higher. For example, installed 12 and remote 13
     * opens it; 13 and 13 does nothing.
     */
    private void update() {
        // 判断版本
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            long versionCode;
            // API 28 and up expose the long version code; older devices only have the int field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = packageInfo.getLongVersionCode();
            } else {
                versionCode = packageInfo.versionCode;
            }
            // 获取更新信息
            @SuppressLint("StaticFieldLeak")
            UpdateGetInfoTask getInfoTask = new UpdateGetInfoTask(new UpdateGetInfoTask.Listener() {
                @Override
                public void onDone(@Nullable UpdateGetInfoTask.Info info) {
                    // A null info, which the listener's @Nullable allows, leaves the user on this
                    // screen.
                    if (info != null && versionCode < info.versionCode) {
                        // 跳转到更新页面
                        Intent intent = new Intent(getApplicationContext()
                                , UpdateActivity.class);
                        intent.putExtra("apk", info.apk);
                        intent.putExtra("url", info.url);
                        startActivity(intent);
                    }
                }
            });
            getInfoTask.execute();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * These three keys, including the offline "terrain" value that offlineType can take, show
     * GCJ-02 tiles. Every other key, including the default "google_cn_satellite" and "satellite",
     * is treated as WGS84.
     */
    boolean isGcj02(String type){
        return type.equals("google_cn_terrain")
                || type.equals("amap")
                || type.equals("terrain");
    }

    /**
     * Turns a stored WGS84 point (x is longitude, y is latitude) into the position to draw on the
     * current map type. GeoPoint takes latitude first, hence the swapped order. Every overlay
     * builder calls this, so changing the map type requires a redraw.
     */
    GeoPoint transformCoordinateByMapType(Point geometry) {
        GeoPoint geoPoint = new GeoPoint(geometry.getY(), geometry.getX());
        String mapType = preferences.getString(getString(R.string.preference_key_map_type)
                , "google_cn_satellite");
        if (isGcj02(mapType)) {
            // wgs84ToGcj02 takes longitude then latitude and returns them in that order, so ds[1]
            // becomes the GeoPoint latitude.
            double[] ds = ChinaCoordinateTransformUtil.wgs84ToGcj02(
                    geoPoint.getLongitude(),
                    geoPoint.getLatitude()
            );
            geoPoint = new GeoPoint(ds[1], ds[0]);
        }
        return geoPoint;
    }

    /**
     * Builds a standalone TilesOverlay with its own tile provider for one layer code, covering
     * zoom 6 to 18 with 256-pixel tiles. Four mirror base URLs are listed, and getBaseUrl picks
     * one of them for each tile.
     */
    private TilesOverlay initGoogleCnOverlay(String type) {
        OnlineTileSourceBase tileSource = new OnlineTileSourceBase(
                "GoogleCn-" + type,
                6, 18,
                256,
                ".jpg",
                new String[]{
                        "https://mt0.google.cn/vt/lyrs=" + type,
                        "https://mt1.google.cn/vt/lyrs=" + type,
                        "https://mt2.google.cn/vt/lyrs=" + type,
                        "https://mt3.google.cn/vt/lyrs=" + type
                }) {
            // Tiles are addressed by query parameters rather than a path. For example, zoom 10, x
            // 837, y 413 with layer "s" gives a base URL ending in "lyrs=s&z=10&x=837&y=413".
            @Override
            public String getTileURLString(long pMapTileIndex) {
                return getBaseUrl()
                        + "&z=" + MapTileIndex.getZoom(pMapTileIndex)
                        + "&x=" + MapTileIndex.getX(pMapTileIndex)
                        + "&y=" + MapTileIndex.getY(pMapTileIndex);
            }
        };
        MapTileProviderBasic tileProvider = new MapTileProviderBasic(getApplicationContext());
        tileProvider.setTileSource(tileSource);
        // The overlay has its own provider, so it must report finished tiles to the map view's
        // handler. Without that, a downloaded tile would not appear until something else redraws
        // the map.
        tileProvider.getTileRequestCompleteHandlers().add(mapView.getTileRequestCompleteHandler());
        final TilesOverlay overlay = new TilesOverlay(tileProvider, getBaseContext());
        // Keeps tiles that are still loading transparent, so whatever lies beneath shows through
        // instead of a grid.
        overlay.setLoadingBackgroundColor(Color.TRANSPARENT);
        return overlay;
    }

    /**
     * Same construction as initGoogleCnOverlay, but with a single base URL and the given ltype
     * added to every tile query; initMapOverlay passes "15".
     */
    private TilesOverlay initAmapOverlay(String ltype) {
        OnlineTileSourceBase tileSource = new OnlineTileSourceBase(
                "Amap",
                6, 18,
                256,
                ".png",
                new String[]{
                        "https://wprd01.is.autonavi.com/appmaptile?lang=zh_cn&size=1&scl=1&style=7"
                }) {
            @Override
            public String getTileURLString(long pMapTileIndex) {
                return getBaseUrl()
                        + "&ltype=" + ltype
                        + "&z=" + MapTileIndex.getZoom(pMapTileIndex)
                        + "&x=" + MapTileIndex.getX(pMapTileIndex)
                        + "&y=" + MapTileIndex.getY(pMapTileIndex);
            }
        };
        MapTileProviderBasic tileProvider = new MapTileProviderBasic(getApplicationContext());
        tileProvider.setTileSource(tileSource);
        tileProvider.getTileRequestCompleteHandlers().add(mapView.getTileRequestCompleteHandler());
        final TilesOverlay overlay = new TilesOverlay(tileProvider, getBaseContext());
        overlay.setLoadingBackgroundColor(Color.TRANSPARENT);
        return overlay;
    }

    /**
     * When a switch crosses between WGS84 and GCJ-02, re-centers the map on the same ground spot
     * in the new datum and rebuilds the track and place overlays, whose positions were shifted for
     * the old type. A null fromType (initial setup) or a switch within one datum only needs a
     * repaint. The saved map type must already hold toType, because the redraw reads it.
     */
    private void reShowMap(String fromType, String toType){
        if (fromType != null && !isGcj02(fromType) && isGcj02(toType)) {
            IGeoPoint center = mapView.getMapCenter();
            double[] ds = ChinaCoordinateTransformUtil.wgs84ToGcj02(
                    center.getLongitude(),
                    center.getLatitude()
            );
            mapView.getController().setCenter(new GeoPoint(ds[1], ds[0]));
            reDrawTrackAndPlaceOverlay();
        } else if (fromType != null && isGcj02(fromType) && !isGcj02(toType)) {
            IGeoPoint center = mapView.getMapCenter();
            double[] ds = ChinaCoordinateTransformUtil.gcj02ToWgs84(
                    center.getLongitude(),
                    center.getLatitude()
            );
            mapView.getController().setCenter(new GeoPoint(ds[1], ds[0]));
            reDrawTrackAndPlaceOverlay();
        } else {
            mapView.invalidate();
        }
    }

    /**
     * The offline source has no usable URL, and the map view has its data connection switched off,
     * so it shows only tiles that are already stored locally.
     */
    private void switchOffline(final String fromType, final String toType) {
        Log.i(T, "切换离线地图, 之前:" + fromType + ", 现在:" + toType);
        // switchOnline always inserts its layer at index 0, so a TilesOverlay there is the
        // previous online layer. Removing it leaves at most one online layer, and the type check
        // avoids removing a different overlay that happens to sit first.
        if (mapView.getOverlays().size() > 0 && mapView.getOverlays().get(0) instanceof TilesOverlay) {
            mapView.getOverlays().remove(0);
        }
        mapView.setTileSource(new XYTileSource(
                toType,
                6, 18,
                256,
                ".jpg",
                new String[]{""}
        ));
        reShowMap(fromType, toType);
    }

    /**
     * Inserting at index 0 draws the online tiles beneath every track, place and location marker
     * added later in the list.
     */
    private void switchOnline(final String fromType, final String toType) {
        Log.i(T, "切换在线地图, 之前:" + fromType + ", 现在:" + toType);
        if (mapView.getOverlays().size() > 0 && mapView.getOverlays().get(0) instanceof TilesOverlay) {
            mapView.getOverlays().remove(0);
        }
        mapView.getOverlays().add(0, mapOverlayMap.get(toType));
        reShowMap(fromType, toType);
    }

    /**
     * Creates the three online layers, then applies the saved map type without any previous type,
     * so reShowMap only repaints.
     */
    private void initMapOverlay() {
        // 设置默认地图
        mapOverlayMap.put("google_cn_satellite", initGoogleCnOverlay("s"));
        mapOverlayMap.put("google_cn_terrain", initGoogleCnOverlay("p"));
        mapOverlayMap.put("amap", initAmapOverlay("15"));
        String mapType = preferences.getString(
                getString(R.string.preference_key_map_type), "google_cn_satellite"
        );
        // 切换到离线地图的时候，在线地图把默认改成在线的
        if(mapType.equals("offline")){
            mapType = "google_cn_satellite";
        }
        // For example, a saved "amap" goes online, while a saved "terrain" or "satellite" goes to
        // the offline source.
        if (mapOverlayMap.containsKey(mapType)) {
            switchOnline(null, mapType);
        }
        else {
            switchOffline(null, mapType);
        }
    }

    /**
     * Refreshes tracks incrementally. The hidden ids from preferences and the flag true are passed
     * to GpLineQueryTask. When it finishes, overlays are built only for result ids not yet on the
     * map, and any mapped id missing from the result is removed. A missing preference leaves the
     * hide set null.
     */
    private void updateTrackOverlay() {
        Set<String> hideTrackIdArray = preferences.getStringSet(
                getString(R.string.preference_key_hide_track_id_array), null);
        Set<Long> trackIdHideSet = null;
        if (hideTrackIdArray != null) {
            trackIdHideSet = new HashSet<>();
            for (String item : hideTrackIdArray) {
                // A non-numeric entry throws NumberFormatException here, outside the callback's
                // try.
                trackIdHideSet.add(Long.valueOf(item));
            }
        }
        // Collects every id in the query result, so ids absent from it can be found afterwards.
        final HashSet<Long> needDisplayIdSet = new HashSet<>();
        GpLineQueryTask queryTask = new GpLineQueryTask(new GpLineQueryTask.Listener() {
            @Override
            public void onDone(List<GpLine> list) {
                try {
                    for (GpLine item : list) {
                        needDisplayIdSet.add(item.id);
                        if (!trackOverlayMap.containsKey(item.id)) {
                            Marker nameMarker = new Marker(mapView);
                            nameMarker.setTextIcon(item.name);

                            LineString line = item.geometry;
                            Polyline polyline = new Polyline();
                            // The name goes at the first point past half the count, and the reset
                            // means it is placed once. For example, 5 points give half 2, so the
                            // counter reaches 3 at point 3 and the marker sits there; points 4 and
                            // 5 only count to 2. A track with no points leaves the marker
                            // unpositioned.
                            int counter = 0;
                            for (Point point : line.getPoints()) {
                                GeoPoint geoPoint = transformCoordinateByMapType(point);
                                polyline.addPoint(geoPoint);
                                counter++;
                                // 轨迹中点处标记名称
                                if (counter > line.getPoints().size() / 2) {
                                    nameMarker.setPosition(geoPoint);
                                    counter = 0;
                                }
                            }
                            polyline.setColor(ContextCompat.getColor(getApplicationContext(), R.color.mapLine));
                            polyline.setWidth(6);

                            List<Overlay> trackOverlays = new ArrayList<>();

                            mapView.getOverlayManager().add(polyline);
                            trackOverlays.add(polyline);
                            mapView.getOverlays().add(nameMarker);
                            trackOverlays.add(nameMarker);
                            trackOverlayMap.put(item.id, trackOverlays);
                        }
                    }
                    // The difference is taken over a copy of the key set, so removing entries from
                    // trackOverlayMap inside the loop does not disturb the set being iterated.
                    Set<Long> willRemoveId = Sets.difference(Sets.newHashSet(trackOverlayMap.keySet()), needDisplayIdSet);
                    for (Long item : willRemoveId) {
                        mapView.getOverlays().removeAll(trackOverlayMap.get(item));
                        trackOverlayMap.remove(item);
                    }
                    // A single repaint after all additions and removals.
                    mapView.invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, db, trackIdHideSet, true);
        queryTask.execute();
    }

    /**
     * Rebuilds every place marker. Old markers are removed at once, and new ones appear only when
     * the query returns, so for a moment no places are shown.
     */
    private void updatePlaceOverlay() {
        mapView.getOverlays().removeAll(placeOverlayList);
        placeOverlayList.clear();

        Set<String> hidePlaceIdArray = preferences.getStringSet(
                getString(R.string.preference_key_hide_place_id_array), null);
        // Stays null when nothing is hidden; otherwise each stored string is parsed to a Long, as
        // for tracks.
        Set<Long> placeIdHideSet = null;
        if (hidePlaceIdArray != null) {
            placeIdHideSet = new HashSet<>();
            for (String item : hidePlaceIdArray) {
                placeIdHideSet.add(Long.valueOf(item));
            }
        }

        GpPointPlaceQueryTask queryTask = new GpPointPlaceQueryTask(new GpPointPlaceQueryTask.Listener() {
            @Override
            public void onDone(List<GpPoint> list) {
                try {
                    for (GpPoint item : list) {
                        Marker marker = new Marker(mapView);
                        marker.setPosition(transformCoordinateByMapType(item.geometry));
                        // Centers the label horizontally and hangs it below the point.
                        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_TOP);
                        marker.setTextIcon(item.name);

                        mapView.getOverlays().add(marker);
                        placeOverlayList.add(marker);
                    }
                    mapView.invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, db, placeIdHideSet, true);
        queryTask.execute();
    }

    /**
     * Rebuilds the orange direction markers for the points that GpPointQueryTask returns for the
     * single id 0, replacing the previous set.
     */
    private void updateUnSaveTrack() {
        mapView.getOverlays().removeAll(trackPlaceOverlayList);
        trackPlaceOverlayList.clear();

        GpPointQueryTask queryTask = new GpPointQueryTask(new GpPointQueryTask.Listener() {
            @Override
            public void onDone(List<GpPoint> list) {
                Drawable lineDrawable = getDrawable(R.drawable.ic_navigation_orange);
                for (GpPoint item : list) {
                    Marker marker = new Marker(mapView);
                    // The stored geometry is rebuilt as a plain Point so it goes through the same
                    // map-type shift as everything else.
                    marker.setPosition(transformCoordinateByMapType(new Point(item.geometry.getX(), item.geometry.getY())));
                    marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                    marker.setIcon(lineDrawable);
                    // The stored bearing is turned into osmdroid rotation by the same helper the
                    // live location markers use.
                    marker.setRotation(Promise.bearingToOsmdroidRotation(item.bearing));

                    mapView.getOverlays().add(marker);
                    trackPlaceOverlayList.add(marker);
                }
            }
        }, db, Lists.newArrayList(0L));
        queryTask.execute();
    }

    /**
     * Clearing trackOverlayMap is what forces every track to be rebuilt. Otherwise
     * updateTrackOverlay would keep the existing polylines at positions shifted for the old map
     * type. Places and id-0 points are always fully rebuilt anyway.
     */
    private void reDrawTrackAndPlaceOverlay() {
        Log.i(T, "重绘轨迹和地点");
        for (Long item : trackOverlayMap.keySet()) {
            mapView.getOverlays().removeAll(trackOverlayMap.get(item));
        }
        trackOverlayMap.clear();
        updateTrackOverlay();
        updatePlaceOverlay();
        updateUnSaveTrack();
    }

    /**
     * Runs a two-tap box selection. A hint marker appears at the map center, and a
     * MapEventsOverlay collects taps. The first tap drops a corner icon. The second tap draws the
     * box, converts it to WGS84 if needed, and opens OfflineActivity with the box and offlineType.
     */
    private void selectOfflineBox() {
        IGeoPoint mapCenter = mapView.getMapCenter();
        final Marker offlineTipMarker = new Marker(mapView);
        offlineTipMarker.setPosition(transformCoordinateByMapType(new Point(
                mapCenter.getLongitude(),
                mapCenter.getLatitude()
        )));
        offlineTipMarker.setTextIcon("缩放和移动地图调整范围，点击左上角选择一个点");
        mapView.getOverlayManager().add(offlineTipMarker);
        mapView.invalidate();

        // Shared by all taps of this one selection; every call to selectOfflineBox starts a fresh
        // list.
        final ArrayList<GeoPoint> points = new ArrayList<>();
        MapEventsReceiver eventsReceiver = new MapEventsReceiver() {

            private Marker firstMarker;

            @Override
            public boolean singleTapConfirmedHelper(GeoPoint p) {
                // 收集所有点
                points.add(p);

                // No more than two taps arrive, because the second one removes this overlay.
                if (points.size() == 1) {
                    // 第一个点提示，并加一个标记点
                    firstMarker = new Marker(mapView);
                    firstMarker.setPosition(p);
                    firstMarker.setAnchor(Marker.ANCHOR_LEFT, Marker.ANCHOR_TOP);
                    firstMarker.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_border));
                    mapView.getOverlayManager().add(firstMarker);

                    offlineTipMarker.setTextIcon("点击右下角选择一个点");
                } else if (points.size() == 2) {
                    mapView.getOverlayManager().remove(offlineTipMarker);
                    mapView.getOverlayManager().remove(firstMarker);
                    mapView.getOverlayManager().remove(offlineSelectOverlay);

                    // 方框范围
                    offlineBoundingBox = BoundingBox.fromGeoPoints(points);
                    offlinePolygon = new Polygon();
                    // Alpha 75 of 255 is roughly 29 percent opaque red.
                    offlinePolygon.setFillColor(Color.argb(75, 255, 0, 0));
                    // The drawn polygon uses the on-screen coordinates so it lines up with the
                    // visible tiles; only the box handed on is recomputed in WGS84.
                    offlinePolygon.setPoints(Arrays.asList(
                            new GeoPoint(offlineBoundingBox.getLatNorth(), offlineBoundingBox.getLonWest()),
                            new GeoPoint(offlineBoundingBox.getLatSouth(), offlineBoundingBox.getLonWest()),
                            new GeoPoint(offlineBoundingBox.getLatSouth(), offlineBoundingBox.getLonEast()),
                            new GeoPoint(offlineBoundingBox.getLatNorth(), offlineBoundingBox.getLonEast())
                    ));
                    mapView.getOverlayManager().add(offlinePolygon);
                    String mapType = preferences.getString(getString(R.string.preference_key_map_type),
                            "google_cn_satellite");
                    // Taps on a GCJ-02 map are in GCJ-02, so both corners are shifted back before
                    // the box is rebuilt for OfflineActivity.
                    if(isGcj02(mapType)){
                        ArrayList<GeoPoint> tmpPoints = new ArrayList<>();
                        for(GeoPoint tmp : points){
                            double[] ds = ChinaCoordinateTransformUtil.gcj02ToWgs84(
                                    tmp.getLongitude(),
                                    tmp.getLatitude()
                            );
                            tmpPoints.add(new GeoPoint(ds[1], ds[0]));
                        }
                        offlineBoundingBox = BoundingBox.fromGeoPoints(tmpPoints);
                    }

                    Intent intent = new Intent(getApplicationContext(), OfflineActivity.class);
                    // The cast selects the Parcelable overload of putExtra for the osmdroid
                    // BoundingBox.
                    intent.putExtra("boundingBox", (Parcelable) offlineBoundingBox);
                    intent.putExtra("offlineType", offlineType);
                    startActivity(intent);
                }
                mapView.invalidate();
                // Returning true consumes the tap so the map does not act on it as well.
                return true;
            }

            @Override
            public boolean longPressHelper(GeoPoint p) {
                // Long presses are not consumed during selection and pass through to the map.
                return false;
            }
        };
        offlineSelectOverlay = new MapEventsOverlay(eventsReceiver);
        mapView.getOverlayManager().add(offlineSelectOverlay);
    }

    /**
     * Takes the map center as the new place's position. On a GCJ-02 map it is shifted back to
     * WGS84 first, matching how transformCoordinateByMapType expects stored points.
     */
    private void addPlace(){
        IGeoPoint mapCenter = mapView.getMapCenter();
        double longitude = mapCenter.getLongitude();
        double latitude = mapCenter.getLatitude();
        String mapType = preferences.getString(getString(R.string.preference_key_map_type),
                "google_cn_satellite");
        if(isGcj02(mapType)){
            double[] ds = ChinaCoordinateTransformUtil.gcj02ToWgs84(longitude, latitude);
            longitude = ds[0];
            latitude = ds[1];
        }
        Intent intent = new Intent(getApplicationContext(), PlaceFormActivity.class);
        intent.putExtra("longitude", longitude);
        intent.putExtra("latitude", latitude);
        startActivity(intent);
    }

    /**
     * Callers save the recording flag first. Turning on only checks the battery-optimization
     * whitelist and asks to be added. Turning off runs TrackSaveTask, which reports false when
     * nothing was recorded; on success the track overlays are refreshed.
     */
    private void switchTrackRecord(boolean checked){
        if(checked) {
            Log.i(T, "开始记录轨迹");
            //电池优化
            // Android 6.0 以上才有这个功能
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Only API 23 and up have the idle whitelist that isIgnoringBatteryOptimizations
                // reports on.
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                boolean isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(getApplicationContext().getPackageName());
                Log.i(T, "是否在低电耗白名单中:" + isIgnoringBatteryOptimizations);
                if (!isIgnoringBatteryOptimizations) {
                    final DialogFragmentTip dialogFragment = DialogFragmentTip.newInstance(
                            REQUEST_CODE_BATTERY_OPTIMIZATIONS,
                            getString(R.string.IgnoringBatteryOptimizations_title),
                            getString(R.string.IgnoringBatteryOptimizations_explanation),
                            null);
                    // The tip cannot be dismissed. Its button comes back to
                    // onDialogFragmentTipButtonClick, which opens the system whitelist request.
                    dialogFragment.setCancelable(false);
                    dialogFragment.show(getSupportFragmentManager(), "dialog_tip_battery_optimizations");
                }
            }
        }
        else {
            Log.i(T, "停止记录轨迹");
            TrackSaveTask saveTask = new TrackSaveTask(new TrackSaveTask.Listener() {
                @Override
                public void onDone(Boolean ok) {
                    if(!ok){
                        Toast.makeText(
                                getApplicationContext(),
                                R.string.tip_record_nothing,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(
                                getApplicationContext(),
                                R.string.tip_save_done,
                                Toast.LENGTH_LONG).show();
                        updateTrackOverlay();
                    }
                }
            }, db);
            saveTask.execute();
        }
    }

    /**
     * The dialog cannot be dismissed, so a name is always chosen. onDialogFragmentNameChange
     * receives it and uses an empty old name to recognise the first naming.
     */
    private void changeUserName() {
        DialogFragmentUserName dialogFragmentUserName = DialogFragmentUserName.newInstance(userName);
        dialogFragmentUserName.setCancelable(false);
        dialogFragmentUserName.show(getSupportFragmentManager(), "dialog_user_name");
    }

    /**
     * Plays the latest received clip on the main player and shows who is speaking. The player's
     * end listener hides the banner and deletes the file. It needs the player and data source
     * factory that groupShow creates.
     */
    private void audioPlay() {
        textViewGroupSpeak.setText(audioSpeakUserName);
        layout_group_speak.setVisibility(View.VISIBLE);
        image_group_volume_animation.start();
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(Uri.fromFile(audioPlayFile));
        player.prepare(mediaSource);
        player.setPlayWhenReady(true);
    }

    /**
     * Resolves the raw resource to a playable Uri by opening a RawResourceDataSource on it, then
     * plays that through tipPlayer. The id is kept first so the end listener knows which tip
     * finished; failures are only logged.
     */
    private void tipPlay(int id) {
        tipRawId = id;
        try {
            DataSpec dataSpec = new DataSpec(RawResourceDataSource.buildRawResourceUri(id));
            RawResourceDataSource rawResourceDataSource = new RawResourceDataSource(getApplicationContext());
            rawResourceDataSource.open(dataSpec);
            Uri uri = rawResourceDataSource.getUri();
            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(uri);
            tipPlayer.prepare(mediaSource);
            tipPlayer.setPlayWhenReady(true);
        }
        catch (Exception e){
            Log.w(T, e);
        }
    }

    /**
     * Reads the whole clip into memory and posts it with the group and user ids. When the post
     * finishes, whatever the result, the copy is deleted and the R.raw.xu tip plays. If reading
     * fails, the failure is logged and the file stays.
     */
    private void audioSend(File f){
        try {
            @SuppressLint("StaticFieldLeak")
            AsyncTaskAudioPost audioPost = new AsyncTaskAudioPost(new AsyncTaskAudioPost.Listener() {
                @Override
                public void onDone(String result) {
                    Log.d(T, "录音发送结果:" + result);
                    f.delete();
                    tipPlay(R.raw.xu);
                }
            }, groupId, userId, FileUtils.readFileToByteArray(f));
            audioPost.execute();
        }
        catch (Exception e){
            Log.w(T, e);
        }
    }

    /**
     * The info text is "lon,lat,acc". For example, "114.28,30.55,12" gives longitude 114.28,
     * latitude 30.55 and accuracy 12. A new user id gets a labelled marker; a known one has its
     * marker renamed and moved and its stored lon/lat replaced.
     */
    private void groupLocationUpdate(String userId, String userName, String info){
        Log.d(T, "队友位置更新:" + userId + "," + userName + "," + info);
        String[] infoArray = info.split(",");
        double lon = Double.valueOf(infoArray[0]);
        double lat = Double.valueOf(infoArray[1]);
        double acc = Double.valueOf(infoArray[2]);
        // The raw coordinates are kept in the map entry, while the marker is placed at the
        // position shifted for the current map type.
        GeoPoint geoPoint = transformCoordinateByMapType(new Point(lon, lat));
        if(!groupLocationMap.containsKey(userId)){
            Marker marker = new Marker(mapView);
            marker.setTextIcon(userName);
            marker.setPosition(geoPoint);
            mapView.getOverlayManager().add(marker);
            groupLocationMap.put(userId, new GroupLocationInfo(userName, lon, lat, acc, marker));
        }
        else {
            GroupLocationInfo groupLocationInfo = groupLocationMap.get(userId);
            groupLocationInfo.marker.setTextIcon(userName);
            groupLocationInfo.marker.setPosition(geoPoint);
            groupLocationInfo.lon = lon;
            groupLocationInfo.lat = lat;
            mapView.invalidate();
        }
    }

    /**
     * Opens the group socket. On open it sends "groupId|userId|userName", for example
     * "abc|u1|name". Text messages with three fields are teammate positions; any other text names
     * the sender of the next clip; binary messages are clips to play. After a failure while still
     * in a group, it waits six seconds and opens a new socket.
     */
    private void audioWebSocketOpen() {
        try {
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .build();
            Request request = new Request.Builder()
                    .url("wss://locus.app.example:4000/websocket")
                    .build();
            WebSocketListener webSocketListener = new WebSocketListener() {
                @Override
                public void onOpen(WebSocket webSocket, Response response) {
                    Log.d(T, "音频订阅打开");
                    // Only an opened socket is kept, so audioWebSocketClose does nothing until
                    // this runs.
                    audioWebSocket = webSocket;
                    webSocket.send(String.format("%s|%s|%s", groupId, userId, userName));
                }

                @Override
                public void onClosed(WebSocket webSocket, int code, String reason) {
                    Log.d(T, "音频订阅关闭:" + reason);
                }

                @Override
                public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                    Log.d(T, "音频订阅断开(自行取消)");
                    // groupDestroy clears groupId before closing the socket, so failures after
                    // leaving the group do not reconnect.
                    if(groupId != null) {
                        try {
                            // 重连之前暂停一下
                            Thread.sleep(1000 * 6);
                        } catch (InterruptedException e) {
                            Log.w(T, e);
                        }
                        audioWebSocketOpen();
                    }
                }

                @Override
                public void onMessage(WebSocket webSocket, final String text) {
                    Log.d(T, "音频订阅收到文字:" + text);
                    // Listener callbacks run on the socket's own thread, so map and view changes
                    // are posted to the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // split takes a regex, so the bar must be escaped; an unescaped "|"
                            // matches the empty string and would split "a|b" into single
                            // characters.
                            String[] textArray = text.split("\\|");
                            // userId|userName|lon,lat,acc 最新的地点信息
                            if(textArray.length == 3) {
                                groupLocationUpdate(textArray[0], textArray[1], textArray[2]);
                            }
                            // userId|userName 新录音
                            else {
                                audioSpeakUserId = textArray[0];
                                audioSpeakUserName = textArray[1];
                            }
                        }
                    });
                }

                @Override
                public void onMessage(WebSocket webSocket, ByteString bytes) {
                    Log.d(T, "音频订阅收到字节:" + bytes.size());
                    // The bytes are copied out before posting, so the runnable holds its own
                    // array.
                    final byte[] byteArray = bytes.toByteArray();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A random name per clip keeps a newly arrived clip from overwriting
                            // the file of one still playing.
                            File audioPlayFile = new File(getExternalCacheDir(),
                                    String.format("%s.3gp", UUID.randomUUID().toString()));
                            try {
                                FileUtils.writeByteArrayToFile(audioPlayFile, byteArray);
                                MainActivity.this.audioPlayFile = audioPlayFile;
                                audioPlay();
                            } catch (IOException e) {
                                Log.w(T, e);
                            }
                        }
                    });
                }
            };
            okHttpClient.newWebSocket(request, webSocketListener);
            // Each open builds its own client, so shutting down this client's dispatcher and
            // evicting its pool does not affect a later reconnect.
            okHttpClient.dispatcher().executorService().shutdown();
            okHttpClient.connectionPool().evictAll();
        }
        catch (Exception e){
            Log.w(T, e);
        }
    }

    /**
     * Sends a normal-closure 1000 frame, then cancels to drop the connection at once. Nulling the
     * field makes repeated calls harmless.
     */
    private void audioWebSocketClose(){
        if(audioWebSocket == null){
            return;
        }
        audioWebSocket.close(1000, "正常关闭");
        audioWebSocket.cancel();
        audioWebSocket = null;
    }

    private void audioRecordTipShow(){
        layout_audio_record.setVisibility(View.VISIBLE);
        image_audio_record_animation.start();
    }

    private void audioRecordTipHide(){
        image_audio_record_animation.stop();
        layout_audio_record.setVisibility(View.GONE);
    }

    /**
     * groupId is cleared first so the socket's failure callback will not reconnect. Then the
     * players are released, teammate markers removed and the group buttons hidden. The saved group
     * id is left alone, so a screen destroyed while in a group rejoins on the next launch.
     */
    private void groupDestroy(){
        groupId = null;
        audioWebSocketClose();
        // The players exist only once groupShow ran, which waits for a user name.
        if(player != null){
            player.release();
            player = null;

            tipPlayer.release();
            tipPlayer = null;
        }
        for(GroupLocationInfo item : groupLocationMap.values()){
            mapView.getOverlayManager().remove(item.marker);
        }
        groupLocationMap.clear();
        mapView.invalidate();

        button_group.setVisibility(View.GONE);
        button_group_location.setVisibility(View.GONE);
    }

    /**
     * Removing the saved id as well keeps permissionOk from rejoining this group on the next
     * launch.
     */
    private void groupExit(){
        preferences.edit().remove(getString(R.string.preference_group_id)).apply();
        groupDestroy();
    }

    /**
     * Sets up everything the group needs once a user name exists: the data source factory, one
     * player for received clips and one for tips, the two group buttons and the socket. Both
     * players are released again in groupDestroy.
     */
    private void groupShow(){
        dataSourceFactory = new DefaultDataSourceFactory(
                getApplicationContext(),
                Util.getUserAgent(getApplicationContext(), this.getPackageName())
        );
        player = ExoPlayerFactory.newSimpleInstance(getApplicationContext());
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // A clip finished, so its banner and animation go away and its cache file is
                // deleted.
                if(playbackState == Player.STATE_ENDED){
                    Log.d(T, "音频播放完毕:" + audioPlayFile.getAbsolutePath());
                    image_group_volume_animation.stop();
                    layout_group_speak.setVisibility(View.GONE);
                    audioPlayFile.delete();
                }
            }
        });

        tipPlayer = ExoPlayerFactory.newSimpleInstance(getApplicationContext());
        tipPlayer.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                if(playbackState == Player.STATE_ENDED){
                    Log.d(T, "提示播放完毕:" + tipRawId);
                    // Only the end of the R.raw.di cue starts recording; other tips, such as the
                    // one after sending, end without any action.
                    if(tipRawId == R.raw.di){
                        Log.d(T, "开始录音");
                        audioRecordTipShow();
                        try{
                            audioMediaRecorder.start();
                            // Marks the real start time. ACTION_UP needs it nonzero to stop the
                            // recorder and measures the clip length from it.
                            audioMediaRecorderTimeBegin = System.currentTimeMillis();
                        }
                        catch (Exception e){
                            Log.d(T, "录音失败");
                            // Clearing the timer field ends the gesture, so the later ACTION_UP
                            // skips both the cancel and the send paths.
                            audioRecordDelayTimer = null;
                            audioRecordTipHide();
                        }
                    }
                }
            }
        });

        button_group.setVisibility(View.VISIBLE);
        button_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                @SuppressLint("StaticFieldLeak")
                AsyncTaskUserGet userGetTask = new AsyncTaskUserGet(new AsyncTaskUserGet.Listener() {
                    @Override
                    public void onDone(String userJson) {
                        // Stays empty when the member request returns null, so the info dialog
                        // still opens.
                        String[] users = new String[]{};
                        if(userJson != null){
                            Log.d(T, userJson);
                            Type type = new TypeToken<String[]>(){}.getType();
                            // Gson reads a JSON array of strings such as ["a","b"] straight into a
                            // String array.
                            users = gson.fromJson(userJson, type);
                        }
                        DialogFragmentGroupInfo.newInstance(groupId, userName, users)
                                .show(getSupportFragmentManager(), "group_info");
                    }
                }, groupId);
                userGetTask.execute();
            }
        });

        button_group_location.setVisibility(View.VISIBLE);
        button_group_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fits the view to every teammate plus this device. Without a local fix the button
                // does nothing, even when teammates are known.
                List<GeoPoint> pointList = new ArrayList<>();
                for(GroupLocationInfo item : groupLocationMap.values()){
                    pointList.add(new GeoPoint(item.lat, item.lon));
                }
                if(location == null){
                    return;
                }
                pointList.add(new GeoPoint(location.getLatitude(), location.getLongitude()));
                BoundingBox boundingBox = BoundingBox.fromGeoPoints(pointList);
                mapView.zoomToBoundingBox(boundingBox, true);
            }
        });

        audioWebSocketOpen();
    }

    /**
     * Leaves any current group first, then saves the new id and loads the user name. An empty name
     * opens the name dialog, and groupShow runs only after a name is chosen.
     */
    private void groupInit(String id){
        if(groupId != null){
            groupExit();
        }
        groupId = id;
        preferences.edit().putString(getString(R.string.preference_group_id), id).apply();
        this.userName = preferences.getString(getString(R.string.preference_user_name), "");
        if(userName.isEmpty()){
            changeUserName();
        }
        else {
            groupShow();
        }
    }

    /**
     * Runs once permissions are granted. It starts the location service (as a foreground service
     * from API 26), shows the privacy tip while its flag is true (the default), checks for
     * updates, restores recording, makes sure a user id exists and rejoins a saved group.
     */
    private void permissionOk() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getApplicationContext().startForegroundService(locationServiceIntent);
        } else {
            getApplicationContext().startService(locationServiceIntent);
        }

        if(preferences.getBoolean(getString(R.string.preference_key_is_show_privacy_policy), true)) {
            startActivity(new Intent(getApplicationContext(), TipActivity.class));
        }

        update();

        //恢复轨迹记录状态
        if(preferences.getBoolean(getString(R.string.preference_key_track_record), false)){
            switchTrackRecord(true);
        }

        //恢复群
        userId = preferences.getString(getString(R.string.preference_user_id), "");
        if(userId.isEmpty()){
            userId = UUID.randomUUID().toString();
            preferences.edit().putString(getString(R.string.preference_user_id), userId).apply();
        }
        // This local value shadows the field; groupInit is what sets the field.
        String groupId = preferences.getString(getString(R.string.preference_group_id), "");
        if(!groupId.isEmpty()){
            groupInit(groupId);
        }
    }

    /**
     * Clicking the current type does nothing. Otherwise the new type is saved before switching,
     * because reShowMap's redraw reads the saved type to shift coordinates.
     */
    @Override
    public void onDialogFragmentMapLayerTypeClick(String clickType, String nowType) {
        if (clickType.equals(nowType)) {
            return;
        }
        preferences.edit().putString(getString(R.string.preference_key_map_type), clickType).apply();
        if (mapOverlayMap.containsKey(clickType)) {
            switchOnline(nowType, clickType);
        } else {
            switchOffline(nowType, clickType);
        }
    }

    @Override
    public void onDialogFragmentTipButtonClick(int requestCode) {
        // For the permission tip the request goes straight out; for the battery tip the system
        // whitelist prompt opens for this package, and its result comes back in onActivityResult.
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            requestPermission();
        } else if (requestCode == REQUEST_CODE_BATTERY_OPTIMIZATIONS) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
            startActivityForResult(intent, REQUEST_CODE_BATTERY_OPTIMIZATIONS);
        }
    }

    @Override
    public void onDialogFragmentFunctionClick(int id) {
        // Dispatches on the id of the clicked view in the function dialog; an unknown id does
        // nothing.
        switch (id){
            case R.id.textViewAppInfo:
                startActivity(new Intent(getApplicationContext(), AboutActivity.class));
                break;
            case R.id.layoutOfflineMap:
                DialogFragmentOfflineMap offlineMap = DialogFragmentOfflineMap.newInstance();
                offlineMap.show(getSupportFragmentManager(), "offline_map");
                break;
            case R.id.layoutGroup:
                DialogFragmentGroup group = DialogFragmentGroup.newInstance();
                group.show(getSupportFragmentManager(), "group");
                break;
            case R.id.layoutTrackPlace:
                DialogFragmentTrackPlace trackPlace = DialogFragmentTrackPlace.newInstance(
                        preferences.getBoolean(getString(R.string.preference_key_track_record), false));
                trackPlace.show(getSupportFragmentManager(), "track_place");
                break;
        }
    }

    @Override
    public void onDialogFragmentOfflineMapClick(int id) {
        // An unknown id keeps the previous offlineType and still starts the box selection.
        switch (id){
            case R.id.button_google_cn_satellite:
                offlineType = "satellite";
                break;
            case R.id.button_google_cn_terrain:
                offlineType = "terrain";
                break;
        }
        selectOfflineBox();
    }

    @Override
    public void onDialogFragmentGroupJoin(String id) {
        groupInit(id);
    }

    @Override
    public void onDialogFragmentGroupInfoButtonClick(int id) {
        // Exit clears the saved group as well, copy puts an invitation text with the app name and
        // group id on the clipboard, and change name reopens the name dialog.
        switch (id){
            case R.id.buttonExit:
                Log.d(T, "退出队伍");
                groupExit();
                break;
            case R.id.buttonCopy:
                ClipboardManager clipboardManager = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                clipboardManager.setPrimaryClip(
                        ClipData.newPlainText(
                                "队伍代号",
                                String.format(
                                        "让我们共享位置，开起语音对讲吧！下载安装《%s》，点击功能中的结伴同行，输入代号“%s”进入队伍，地址 https://app.example/app/locus/",
                                        getString(R.string.app_name), groupId)));
                Toast.makeText(getApplicationContext(), "已经复制，去粘贴就行了", Toast.LENGTH_SHORT).show();
                break;
            case R.id.buttonChangeMyName:
                changeUserName();
                break;
        }
    }

    @Override
    public void onDialogFragmentTrackPlaceSwitchChange(boolean checked) {
        // The flag is saved before acting, because LocationBroadcastReceiver and onDestroy read
        // the preference to decide whether recording is on.
        preferences.edit().putBoolean(getString(R.string.preference_key_track_record), checked).apply();
        switchTrackRecord(checked);
    }

    @Override
    public void onDialogFragmentTrackPlaceButtonClick(int id) {
        // Both import buttons open the system document picker for any file type; only the request
        // code tells onActivityResult which importer to run.
        switch (id){
            case R.id.button_track_view:
                startActivityForResult(new Intent(getApplicationContext(), TrackActivity.class), REQUEST_CODE_MY_TRACK);
                break;
            case R.id.button_place_view:
                startActivityForResult(new Intent(getApplicationContext(), PlaceActivity.class), REQUEST_CODE_MY_PLACE);
                break;
            case R.id.button_import:
                Intent importIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                importIntent.addCategory(Intent.CATEGORY_OPENABLE);
                importIntent.setType("*/*");
                startActivityForResult(importIntent, REQUEST_CODE_IMPORT);
                break;
            case R.id.button_import_old:
                Intent importOldIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                importOldIntent.addCategory(Intent.CATEGORY_OPENABLE);
                importOldIntent.setType("*/*");
                startActivityForResult(importOldIntent, REQUEST_CODE_VERSION1);
                break;
            case R.id.button_place_add:
                addPlace();
                break;
        }
    }

    /**
     * Saves the new name. An empty old name means this is the first naming from groupInit, so the
     * group UI starts now. Otherwise the new name is posted to the server under this user id.
     */
    @Override
    public void onDialogFragmentNameChange(String newName, String oldName) {
        preferences.edit().putString(getString(R.string.preference_user_name), newName).apply();
        userName = newName;
        if(oldName.isEmpty()){
            groupShow();
        }
        else {
            @SuppressLint("StaticFieldLeak")
            AsyncTaskUserPost userPost = new AsyncTaskUserPost(new AsyncTaskUserPost.Listener() {
                @Override
                public void onDone(String text) {
                    if(text != null){
                        Log.d(T, text);
                    }
                }
            }, userId, userName);
            userPost.execute();
        }
    }

    /**
     * Each request code is checked separately, and every branch except the battery one also
     * requires RESULT_OK and result data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_BATTERY_OPTIMIZATIONS) {
            if (resultCode == RESULT_OK) {
                //获得了权限，啥也不干就行
            } else {
                Toast.makeText(getApplicationContext(), R.string.IgnoringBatteryOptimizations_denied
                        , Toast.LENGTH_LONG).show();
            }
        }
        if (requestCode == REQUEST_CODE_MY_TRACK && resultCode == RESULT_OK && data != null) {
            // The array holds two corners as [lon1, lat1, lon2, lat2]. Each pair is shifted for
            // GCJ-02 maps, then becomes a GeoPoint with latitude first, and the map zooms to fit
            // both.
            double[] lonLatTow = data.getDoubleArrayExtra("lonLatTow");
            if (isGcj02(preferences.getString(getString(R.string.preference_key_map_type)
                    , "google_cn_satellite"))) {
                double[] ds = ChinaCoordinateTransformUtil.wgs84ToGcj02(lonLatTow[0], lonLatTow[1]);
                lonLatTow[0] = ds[0];
                lonLatTow[1] = ds[1];
                ds = ChinaCoordinateTransformUtil.wgs84ToGcj02(lonLatTow[2], lonLatTow[3]);
                lonLatTow[2] = ds[0];
                lonLatTow[3] = ds[1];
            }
            ArrayList<GeoPoint> points = new ArrayList<>();
            points.add(new GeoPoint(lonLatTow[1], lonLatTow[0]));
            points.add(new GeoPoint(lonLatTow[3], lonLatTow[2]));
            BoundingBox boundingBox = BoundingBox.fromGeoPoints(points);
            mapView.zoomToBoundingBox(boundingBox, true);
        }
        if (requestCode == REQUEST_CODE_MY_PLACE && resultCode == RESULT_OK && data != null) {
            // A missing extra falls back to 0.
            double longitude = data.getDoubleExtra("longitude", 0);
            double latitude = data.getDoubleExtra("latitude", 0);
            GeoPoint geoPoint = transformCoordinateByMapType(new Point(longitude, latitude));
            mapView.getController().setCenter(geoPoint);
            Log.i(T, "定位到地点:" + geoPoint.getLongitude() + "," + geoPoint.getLatitude());
        }
        if (requestCode == REQUEST_CODE_IMPORT && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();

            // The progress dialog cannot be dismissed until the import task's onDone closes it.
            final DialogFragmentWorking working = DialogFragmentWorking.newInstance("正在导入数据");
            working.setCancelable(false);
            working.show(getSupportFragmentManager(), "dialog_working");

            ImportTask importTask = new ImportTask(new ImportTask.Listener() {
                @Override
                public void onDone(Boolean ok) {
                    working.dismiss();
                    if (!ok) {
                        Toast.makeText(getApplicationContext(), R.string.tip_import_failure, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.tip_import_done, Toast.LENGTH_SHORT).show();
                        updateTrackOverlay();
                        updatePlaceOverlay();
                    }
                }
            }, db, getContentResolver(), getExternalCacheDir());
            // ImportTask gets the picked document's Uri as its execute argument, while
            // Version1Task below takes it in its constructor.
            importTask.execute(uri);
        }
        if (requestCode == REQUEST_CODE_VERSION1 && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();

            final DialogFragmentWorking working = DialogFragmentWorking.newInstance("正在导入数据");
            working.setCancelable(false);
            working.show(getSupportFragmentManager(), "dialog_working");

            Version1Task importTask = new Version1Task(new Version1Task.Listener() {
                @Override
                public void onDone(Boolean ok) {
                    working.dismiss();
                    if (!ok) {
                        Toast.makeText(getApplicationContext(), R.string.tip_import_failure, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.tip_import_done, Toast.LENGTH_SHORT).show();
                        updateTrackOverlay();
                        updatePlaceOverlay();
                    }
                }
            }, getApplicationContext(), uri);
            importTask.execute();
        }
    }

    /**
     * Configures osmdroid before the layout inflates the MapView. Preferences and the map view are
     * ready before the saved center is applied and the layers are built. The permission check
     * comes last because permissionOk relies on the service intent and views set up here.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(T, "onCreate");
        //osmdroid默认使用SharedPreferences保存数据，现在修改为使用外部cache目录
        Configuration.getInstance().setOsmdroidTileCache(getExternalCacheDir());
        Configuration.getInstance().setOsmdroidBasePath(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));

        setContentView(R.layout.activity_main);

        preferences = getSharedPreferences(getString(R.string.preference_file), MODE_PRIVATE);

        // The Db handle is passed to every query, save and import task in this class.
        db = Db.getDb(getApplicationContext());

        mapView = findViewById(R.id.mapView);
        // The map view's own tile provider never downloads. The online layers have their own
        // providers, so this limits only the offline source.
        mapView.setUseDataConnection(false);
        mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        mapView.setMultiTouchControls(true);
        // The minimum zoom matches the tile sources' minimum of 6.
        mapView.setMinZoomLevel(6.0);
        mapView.setMaxZoomLevel(20.0);
        // Handles two things and returns false, so the map still pans and zooms. Any touch-down
        // turns off follow mode. In a group, a touch-down also prepares the recorder and schedules
        // the recording cue two seconds later; the cue's end starts recording. Release within two
        // seconds cancels, release later sends, and dragging up over 200 pixels cancels.
        mapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // 摇动地图，取消跟随
                    String key_follow = getString(R.string.preference_key_follow);
                    if (preferences.getBoolean(key_follow, false)) {
                        preferences.edit().putBoolean(key_follow, false).apply();
                        if (button_current_location != null) {
                            button_current_location.setIcon(getDrawable(R.drawable.ic_my_location));
                        }
                    }
                    // 语音发送按钮
                    if(groupId != null) {
                        // A press already in progress is left alone, so a new touch-down cannot
                        // prepare a second recorder.
                        if(audioRecordDelayTimer == null) {
                            // 记录一开始的Y坐标
                            mapViewTouchYOfAudioCancel = event.getY();
                            try {
                                audioMediaRecorder = new MediaRecorder();
                                audioMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                                audioMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                                audioMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                                // Every recording goes to the same fixed file; the send path
                                // copies it before the next press can overwrite it.
                                audioMediaRecorder.setOutputFile(audioRecordFile.getAbsolutePath());
                                audioMediaRecorder.prepare();
                                audioRecordDelayTimer = new Timer();
                                audioRecordDelayTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        // The timer fires on its own thread, but tipPlay drives a
                                        // player created on the main thread.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                tipPlay(R.raw.di);
                                            }
                                        });
                                    }
                                }, 1000 * 2);
                            }
                            catch (Exception e){
                                Log.w(T, e);
                            }
                        }
                    }
                }
                else if(event.getAction() == MotionEvent.ACTION_UP){
                    if(audioRecordDelayTimer != null) {
                        // Press length comes from the event times. For example, 1500 ms takes the
                        // cancel path and 3000 ms the send path.
                        if (event.getEventTime() - event.getDownTime() <= 1000 * 2) {
                            //小于两秒判断点击事件
                            Log.d(T, "取消录音");
                            audioRecordDelayTimer.cancel();
                            audioRecordDelayTimer = null;
                            audioMediaRecorder.release();
                        }
                        else {
                            // 大于两秒，发送
                            Log.d(T, "发送录音");
                            audioRecordDelayTimer.cancel();
                            audioRecordDelayTimer = null;
                            // Zero means the cue had not finished or the recorder failed to start,
                            // so there is nothing to stop.
                            if(audioMediaRecorderTimeBegin != 0){
                                try {
                                    audioMediaRecorder.stop();
                                    audioMediaRecorder.reset();
                                    audioMediaRecorder.release();
                                    long length = System.currentTimeMillis() - audioMediaRecorderTimeBegin;
                                    // Counts only the time since recording really began. For
                                    // example, a start at 10000 and a release at 10800 gives 800
                                    // ms, which is discarded.
                                    if(length > 1000){
                                        Log.d(T, "录音合适,发送");
                                        File f = new File(getExternalCacheDir(),
                                                String.format("%s.3gp", UUID.randomUUID().toString()));
                                        // The unique copy is what gets sent and later deleted, so
                                        // clearing record.3gp just below cannot touch it.
                                        FileUtils.copyFile(audioRecordFile, f);
                                        audioSend(f);
                                    }
                                    else {
                                        Log.d(T, "录音太短,取消");
                                    }
                                }
                                catch (Exception e){
                                    Log.d(T, "录音失败,取消");
                                }
                            }
                        }
                        // Both branches end here, so the mic banner is hidden, the start time
                        // reset and the fixed file removed after every press.
                        audioRecordTipHide();
                        audioMediaRecorderTimeBegin = 0;
                        if(audioRecordFile.exists()) {
                            audioRecordFile.delete();
                        }
                    }
                }
                else if(event.getAction() == MotionEvent.ACTION_MOVE){
                    if(audioRecordDelayTimer != null){
                        // Upward movement only. For example, down at Y 900 and now at 650 gives
                        // 250, which cancels; moving downward gives a negative value.
                        if(mapViewTouchYOfAudioCancel - event.getY() > 200){
                            Log.d(T, "取消录音");
                            audioRecordDelayTimer.cancel();
                            audioRecordDelayTimer = null;
                            audioMediaRecorder.release();
                            audioMediaRecorderTimeBegin = 0;
                            audioRecordTipHide();
                        }
                    }
                }
                return false;
            }
        });

        // Preferences store the center as WGS84 strings, with a default when none is saved. It is
        // shifted for the current map type before centering.
        final Point lastPoint = new Point(
                Double.valueOf(preferences.getString(getString(R.string.preference_key_map_longitude),
                        "114.2870")),
                Double.valueOf(preferences.getString(getString(R.string.preference_key_map_latitude),
                        "30.5498"))
        );
        final double lastZoom = Double.valueOf(preferences.getString(getString(R.string.preference_key_map_zoom),
                "6.0"));
        mapView.getController().setCenter(transformCoordinateByMapType(lastPoint));
        mapView.getController().setZoom(lastZoom);

        // Runs after the center is set, because initial layer setup passes no previous type and so
        // does not re-center.
        initMapOverlay();

        textViewAltitude = findViewById(R.id.textViewAltitude);
        textViewLon = findViewById(R.id.textViewLon);
        textViewLat = findViewById(R.id.textViewLat);
        textViewAccuracy = findViewById(R.id.textViewAccuracy);
        button_group = findViewById(R.id.button_group);
        button_group_location = findViewById(R.id.button_group_location);

        layout_audio_record = findViewById(R.id.layout_audio_record);
        layout_group_speak = findViewById(R.id.layout_group_speak);

        ImageView image_group_volume = findViewById(R.id.image_group_volume);
        image_group_volume.setBackgroundResource(R.drawable.an_volume);
        image_group_volume_animation = (AnimationDrawable) image_group_volume.getBackground();

        ImageView image_audio_record = findViewById(R.id.image_audio_record);
        image_audio_record.setBackgroundResource(R.drawable.an_mic);
        image_audio_record_animation = (AnimationDrawable) image_audio_record.getBackground();

        textViewGroupSpeak = findViewById(R.id.textViewGroupSpeak);

        // The fixed recording target that the touch listener prepares, copies and deletes.
        audioRecordFile = new File(getExternalCacheDir(), "record.3gp");

        findViewById(R.id.button_layer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragmentMapLayerType layerType = DialogFragmentMapLayerType
                        .newInstance(preferences.getString(getString(R.string.preference_key_map_type)
                                , "google_cn_satellite"));
                layerType.show(getSupportFragmentManager(), "map_type");
            }
        });

        findViewById(R.id.button_zoom_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps by exactly one level only if the result stays in range. For example, at
                // 19.5 zooming in would give 20.5 and is ignored, although 20 is allowed.
                if (mapView.getZoomLevelDouble() + 1 <= mapView.getMaxZoomLevel()) {
                    mapView.getController().setZoom(mapView.getZoomLevelDouble() + 1);
                }
            }
        });

        findViewById(R.id.button_zoom_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapView.getZoomLevelDouble() - 1 >= mapView.getMinZoomLevel()) {
                    mapView.getController().setZoom(mapView.getZoomLevelDouble() - 1);
                }
            }
        });

        button_current_location = findViewById(R.id.button_current_location);
        button_current_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Centers on the last fix and turns follow mode on; the next touch-down on the map
                // turns it off again. Without a fix, only a toast appears.
                if (location != null) {
                    mapView.getController().setCenter(transformCoordinateByMapType(
                            new Point(location.getLongitude(), location.getLatitude())));
                    preferences.edit().putBoolean(getString(R.string.preference_key_follow), true).apply();
                    button_current_location.setIcon(getDrawable(R.drawable.ic_center_focus));
                } else {
                    Toast.makeText(getApplicationContext(), R.string.tip_no_satellite, Toast.LENGTH_SHORT).show();
                }
            }
        });

        findViewById(R.id.button_function).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragmentFunction func = DialogFragmentFunction.newInstance();
                func.show(getSupportFragmentManager(), "more_dialog");
            }
        });

        // The receivers are created once here, registered in onResume and unregistered in onPause,
        // so updates arrive only while the screen is in the foreground.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        locationBroadcastReceiver = new LocationBroadcastReceiver();
        orientationBroadcastReceiver = new OrientationBroadcastReceiver();
        locationServiceIntent = new Intent(getApplicationContext(), LocationService.class);

        Log.i(T, "是否缺少权限:" + lackPermission());
        Log.i(T, "是否解释权限:" + explanationPermission());
        // Three paths: a rationale dialog whose button requests the permissions, a direct request,
        // or straight to permissionOk when nothing is missing.
        if (lackPermission()) {
            if (explanationPermission()) {
                DialogFragmentTip dialogFragment = DialogFragmentTip.newInstance(
                        REQUEST_CODE_PERMISSIONS,
                        getString(R.string.permission_title),
                        getString(R.string.permission_explanation),
                        null);
                dialogFragment.setCancelable(false);
                dialogFragment.show(getSupportFragmentManager(), "dialog_permissions");
            } else {
                requestPermission();
            }
        } else {
            permissionOk();
        }
    }

    /**
     * Registers the receivers on actions made of the LocationService class name plus ":location"
     * or ":orientation". It reloads tracks, places and id-0 points, since other screens may have
     * changed them, and removes any offline box left from the selection.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.i(T, "onResume");
        mapView.onResume();

        broadcastManager.registerReceiver(locationBroadcastReceiver, new IntentFilter(
                LocationService.class.getName() + ":" + "location"
        ));
        broadcastManager.registerReceiver(orientationBroadcastReceiver, new IntentFilter(
                LocationService.class.getName() + ":" + "orientation"
        ));
        updateTrackOverlay();
        updatePlaceOverlay();
        updateUnSaveTrack();

        // 去掉离线选择框
        if (offlinePolygon != null) {
            mapView.getOverlayManager().remove(offlinePolygon);
            mapView.invalidate();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(T, "onPause");

        broadcastManager.unregisterReceiver(locationBroadcastReceiver);
        broadcastManager.unregisterReceiver(orientationBroadcastReceiver);

        // 地图中心保存为WGS84坐标，onCreate时再按地图类型转换
        IGeoPoint point = mapView.getMapCenter();
        double longitude = point.getLongitude();
        double latitude = point.getLatitude();
        if (isGcj02(preferences.getString(getString(R.string.preference_key_map_type), "google_cn_satellite"))) {
            double[] ds = ChinaCoordinateTransformUtil.gcj02ToWgs84(longitude, latitude);
            longitude = ds[0];
            latitude = ds[1];
        }
        preferences.edit()
                .putString(getString(R.string.preference_key_map_zoom), String.valueOf(mapView.getZoomLevelDouble()))
                .putString(getString(R.string.preference_key_map_longitude), String.valueOf(longitude))
                .putString(getString(R.string.preference_key_map_latitude), String.valueOf(latitude))
                .apply();

        mapView.onPause();
    }

    /**
     * The location service keeps running while recording is on. Destroying the group UI here keeps
     * the saved group id, so permissionOk rejoins on the next launch.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(T, "onDestroy");
        // 停止后台位置服务
        // 正在记录轨迹的时候不关闭
        if(!preferences.getBoolean(getString(R.string.preference_key_track_record), false)) {
            stopService(locationServiceIntent);
        }
        if(groupId != null){
            groupDestroy();
        }
    }


    /**
     * Receives each Location from LocationService. It updates the readouts, posts the fix to the
     * group if one is active, creates or moves this device's marker and follows it when follow
     * mode is on. While recording, it drops an orange heading marker for any fix with reported
     * accuracy of 100 m or better; for example, 35 m adds one, while 150 m or no accuracy adds
     * none.
     */
    private class LocationBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            location = intent.getParcelableExtra("data");
            Log.d(T, "位置更新:" + location.getBearing());
            textViewAltitude.setText(String.format("海拔：%s米", INT_FORMAT.format(location.getAltitude())));
            textViewLon.setText(String.format("经度：%s", XY_FORMAT.format(location.getLongitude())));
            textViewLat.setText(String.format("纬度：%s", XY_FORMAT.format(location.getLatitude())));
            textViewAccuracy.setText(String.format("精度：%s米", INT_FORMAT.format(location.getAccuracy())));

            // 队伍
            if(groupId != null){
                @SuppressLint("StaticFieldLeak")
                AsyncTaskLocationPost locationPost = new AsyncTaskLocationPost(new AsyncTaskLocationPost.Listener() {
                    @Override
                    public void onDone(String result) {
                        Log.d(T, "位置发送结果:" + result);
                    }
                }, groupId, userId, location);
                locationPost.execute();
            }

            if(mapView == null){
                return;
            }

            GeoPoint geoPoint = transformCoordinateByMapType(new Point(
                    location.getLongitude(),
                    location.getLatitude()
            ));
            // The marker is created lazily on the first fix and reused after that; the orientation
            // receiver rotates it.
            if (myLocationMarker == null) {
                myLocationMarker = new Marker(mapView);
                myLocationMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                myLocationMarker.setIcon(getDrawable(R.drawable.ic_navigation));
                myLocationMarker.setPosition(geoPoint);
                myLocationMarker.setRotation(0);
                mapView.getOverlays().add(myLocationMarker);
            }
            myLocationMarker.setPosition(geoPoint);

            String key_follow = getString(R.string.preference_key_follow);
            if (preferences.getBoolean(key_follow, false)) {
                mapView.getController().animateTo(geoPoint);
            }

            if (preferences.getBoolean(getString(R.string.preference_key_track_record), false)) {
                if(location.hasAccuracy()){
                    if(location.getAccuracy() <= 100f) {
                        Marker recordMarker = new Marker(mapView);
                        recordMarker.setPosition(geoPoint);
                        recordMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                        recordMarker.setIcon(getDrawable(R.drawable.ic_navigation_orange));
                        recordMarker.setRotation(Promise.bearingToOsmdroidRotation(location.getBearing()));
                        mapView.getOverlays().add(recordMarker);
                    }
                }
            }
        }
    }

    /**
     * One teammate's last report. The group-location button fits lon and lat, and the marker is
     * the overlay that groupDestroy removes.
     */
    private class GroupLocationInfo{
        String userName;
        double lon;
        double lat;
        double acc;
        Marker marker;

        GroupLocationInfo(String userName, double lon, double lat, double acc, Marker marker) {
            this.userName = userName;
            this.lon = lon;
            this.lat = lat;
            this.acc = acc;
            this.marker = marker;
        }
    }

    /**
     * Turns the heading in the int extra "data" (0 if absent) into marker rotation. It does
     * nothing before the first location fix has created the marker.
     */
    private class OrientationBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int orientation = intent.getIntExtra("data", 0);
            if (myLocationMarker != null) {
                myLocationMarker.setRotation(Promise.bearingToOsmdroidRotation(orientation));
                mapView.invalidate();
            }
        }
    }
}
