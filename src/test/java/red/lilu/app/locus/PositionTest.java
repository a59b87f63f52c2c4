/*
 * Drives MainActivity's live position display with simulated inputs: LocationService fixes from
 * the shadow LocationManager, accelerometer and magnetometer events, and a GNSS status. It checks
 * the text labels, the my-location marker's position, rotation and presence on the map, the
 * satellite count sent by local broadcast, and the current-location button before and after a fix
 * arrives.
 */
package red.lilu.app.locus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import red.lilu.app.locus.tool.Promise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PositionTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Altitude 50.4 and accuracy 5.2 are chosen so the labels show them rounded to 50 and 5
     * metres.
     */
    private static Location fix(double lon, double lat) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(lon);
        location.setLatitude(lat);
        location.setAltitude(50.4);
        location.setAccuracy(5.2f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void serviceFixesCompassAndSatellitesReachTheMap() {
        // Granted before the activity is built, so no permission request interrupts setup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Robo.PERMISSIONS);
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Both sensors are added before the activity is built, so they are present whenever it
        // looks them up.
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetic);
        List<Integer> satellites = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The count arrives in the "data" extra; -1 would mark a broadcast without it.
                satellites.add(intent.getIntExtra("data", -1));
            }
        }, new IntentFilter(LocationService.BROADCAST_SATELLITE_COUNT_ACTION));
        app.getSharedPreferences("locus", Context.MODE_PRIVATE).edit().putString("map_zoom", "16.0").apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MapView mapView = activity.findViewById(R.id.mapView);
        // With no fix yet, the button only raises the no-satellite toast.
        activity.findViewById(R.id.button_current_location).performClick();
        assertEquals(app.getString(R.string.tip_no_satellite), ShadowToast.getTextOfLatestToast());

        // The service is created by hand; its location listener is what receives the simulated
        // fix.
        Robolectric.buildService(LocationService.class).create();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(fix(116.391, 39.907));
        shadowOf(Looper.getMainLooper()).idle();
        // Longitude and latitude show five decimals, 116.391 as 116.39100, while altitude and
        // accuracy show whole metres.
        int[] ids = {R.id.textViewAltitude, R.id.textViewLon, R.id.textViewLat, R.id.textViewAccuracy};
        String[] texts = {"海拔：50米", "经度：116.39100", "纬度：39.90700", "精度：5米"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(texts[i], ((TextView) activity.findViewById(ids[i])).getText().toString());
        }
        // The marker is private, so it is read by reflection.
        Marker marker = ReflectionHelpers.getField(activity, "myLocationMarker");
        // GeoPoint takes latitude first; with no map type set, the marker carries the fix's
        // coordinates unchanged.
        assertEquals(new GeoPoint(39.907, 116.391), marker.getPosition());
        assertTrue(mapView.getOverlays().contains(marker));

        // Lying flat (gravity along z) with magnetic north along the device's -x axis: the top points east.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.81f}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[]{-30, 0, -40}).build());
        shadowOf(Looper.getMainLooper()).idle();
        // A heading of 90 degrees, east, is converted to osmdroid's rotation convention before
        // comparing.
        assertEquals(Promise.bearingToOsmdroidRotation(90), marker.getRotation(), 0);

        // Only the GPS satellite is flagged as used in the fix, yet the broadcast counts two, so
        // the count covers every satellite reported.
        shadowOf(locationManager).simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 30, 45, 90, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_BEIDOU, 9, 25, 30, 180, true, true, false, false, 0, false, 0)
                .build());
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one broadcast arrived, carrying 2.
        assertEquals(List.of(2), satellites);

        // Now that a fix exists, the button centres the map on it, to within 1e-4 degrees.
        activity.findViewById(R.id.button_current_location).performClick();
        assertEquals(116.391, mapView.getMapCenter().getLongitude(), 1e-4);
        assertEquals(39.907, mapView.getMapCenter().getLatitude(), 1e-4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the service asks for a fix at most once a second
        shadowOf(locationManager).simulateLocation(fix(116.5, 40.0));
        // After the button press the map follows later fixes: both marker and centre move to
        // 116.5, 40.0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(new GeoPoint(40.0, 116.5), marker.getPosition());
        assertEquals(116.5, mapView.getMapCenter().getLongitude(), 1e-4);
        assertEquals(40.0, mapView.getMapCenter().getLatitude(), 1e-4);
    }
}
