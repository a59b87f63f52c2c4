/*
 * Runs as a started foreground service that listens to GPS fixes, GNSS satellite status, the
 * accelerometer and the magnetometer. It republishes these through LocalBroadcastManager under the
 * three BROADCAST_* actions, with the value in the "data" extra. onCreate sets up the notification
 * channel and foreground notification, registers the sensors and, only with fine location
 * permission, location and GNSS callbacks; onDestroy unregisters them. When the track-record
 * preference is on, each fix is also saved as a GpPoint, tagged with the latest compass heading.
 */
package red.lilu.app.locus;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import mil.nga.sf.Point;

import org.apache.commons.io.FileUtils;

import red.lilu.app.locus.db.Db;
import red.lilu.app.locus.db.GpPoint;
import red.lilu.app.locus.db.GpPointInsertTask;

public class LocationService extends Service implements LocationListener, SensorEventListener {

    private static final String TAG = "定位服务";
    public static final float GOOD_ACCURACY = 100.0f;
    public static final String BROADCAST_LOCATION_ACTION = "red.lilu.app.locus.LocationService:location";
    public static final String BROADCAST_SATELLITE_COUNT_ACTION = "red.lilu.app.locus.LocationService:satelliteCount";
    public static final String BROADCAST_ORIENTATION_ACTION = "red.lilu.app.locus.LocationService:orientation";
    /**
     * Static, so the last count survives service recreation within the same process. A new
     * instance broadcasts only when the count differs from this value.
     */
    private static int satelliteCount = 0; // 搜索到的卫星数量 GnssStatus

    public static final String NOTIFICATION_CHANNEL_ID = "Locus";
    public static final int NOTIFICATION_FOREGROUND_ID = 1;
    /**
     * Alert notifications take rising ids starting here, so each alert is posted on its own
     * instead of replacing the last one; id 1 stays with the foreground notification.
     */
    private static int notificationIdBase = 2;

    private PendingIntent mainActivityPendingIntent;
    private LocalBroadcastManager broadcastManager;
    private LocationManager locationManager;
    private SharedPreferences preferences;
    private Db db;//数据库实例
    private GnssStatusCallback gnssStatusCallback;
    private NotificationManager notificationManager;
    private SensorManager sensorManager;//传感器管理 加速度Accelerometer 地磁场MagneticField
    /**
     * Latest raw readings from each sensor; both are zeros until that sensor first reports.
     */
    private float[] aSensorValues = new float[3];
    private float[] mSensorValues = new float[3];
    /**
     * rotationMatrixR is the 3x3 matrix filled by getRotationMatrix, and values receives azimuth,
     * pitch and roll in radians from getOrientation.
     */
    private float[] rotationMatrixR = new float[9];
    private float values[] = new float[3];
    /**
     * Heading in whole degrees from 0 to 359, written by the sensor callback and read when
     * onLocationChanged builds a GpPoint.
     */
    private int orientationDegrees = 0;

    private File logFile;

    /**
     * Appends a timestamped line to debug.log in the external cache directory; IOException is
     * printed and otherwise ignored.
     */
    private void fileLog(String log) {
        try {
            String now = new Date().toString();
            FileUtils.write(logFile, "\n" + now + " " + log, "UTF-8", true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Calling startForeground again with the same id updates the text of the existing ongoing
     * notification, and setOnlyAlertOnce stops repeated updates from alerting again.
     */
    private void showGoingNotification(String contentText) {
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setContentTitle(TAG)
                .setContentText(contentText)
                .setContentIntent(mainActivityPendingIntent)
                .setLights(Color.YELLOW, 200, 100)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
        startForeground(NOTIFICATION_FOREGROUND_ID, notification);
    }

    private void showAlertNotification(String contentText) {
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setContentTitle("注意")
                .setContentText(contentText)
                .setTicker(contentText)
                .setLights(Color.RED, 100, 100)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();
        // Post-increment gives each alert its own id: 2, then 3, and so on.
        notificationManager.notify(notificationIdBase++, notification);
    }

    /**
     * 用户打开了gps
     */
    @Override
    public void onProviderEnabled(String provider) {
        Log.d(TAG, "位置提供器打开:" + provider);
        showAlertNotification(getString(R.string.gps_open));
    }

    /**
     * 用户关闭了gps
     */
    @Override
    public void onProviderDisabled(String provider) {
        Log.d(TAG, "位置提供器关闭:" + provider);
        showAlertNotification(getString(R.string.gps_close));
    }

    /**
     * 用户改变了gps状态
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        String statusString;
        // OUT_OF_SERVICE and TEMPORARILY_UNAVAILABLE both map to the same text.
        switch (status) {
            case LocationProvider.OUT_OF_SERVICE:
                statusString = getString(R.string.gps_not_well);
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                statusString = getString(R.string.gps_not_well);
                break;
            case LocationProvider.AVAILABLE:
                statusString = getString(R.string.gps_ok);
                break;
            default:
                statusString = "未知";
        }
        Log.d(TAG, "位置状态变化:" + statusString);
        showGoingNotification("GPS" + statusString);
    }

    /**
     * 用户gps移动了
     */
    @Override
    public void onLocationChanged(Location location) {

        // Location is Parcelable, so the whole object travels in the extra.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOCATION_ACTION);
        intent.putExtra("data", location);
        broadcastManager.sendBroadcast(intent);

        showGoingNotification(getString(R.string.gps_location_update));

        // The preference is read on every fix, so switching it takes effect at the next location
        // without restarting the service.
        boolean saveGp = preferences.getBoolean(getString(R.string.preference_key_track_record), false);
        if (saveGp) {
            // The insert runs asynchronously, and the completion callback is empty, so the
            // returned ids are dropped.
            GpPointInsertTask task = new GpPointInsertTask(new GpPointInsertTask.Listener() {
                @Override
                public void onDone(List<Long> idList) {

                }
            }, db);
            // Point takes longitude as x and latitude as y. The heading is whatever
            // orientationDegrees held when this fix arrived.
            GpPoint gpPoint = new GpPoint(
                    new Point(location.getLongitude(), location.getLatitude()),
                    "", "", location.getTime(),
                    location.getAltitude(),
                    location.getAccuracy(), location.getSpeed(), orientationDegrees,
                    0L);
            task.execute(gpPoint);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Each event updates only its own sensor's array, and the orientation is then recomputed
        // from the newest pair.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            aSensorValues = event.values.clone();
        else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
            mSensorValues = event.values.clone();

        // Null skips the inclination matrix, because only the rotation is needed for the azimuth.
        SensorManager.getRotationMatrix(rotationMatrixR, null, aSensorValues, mSensorValues);
        SensorManager.getOrientation(rotationMatrixR, values); // 获取手机朝向

        // values[0] is azimuth in radians from -π to π. For example, -1.57 rad gives -89.95°, the
        // cast truncates it to -89, and adding 360 makes it 271.
        int orientationDegrees_new = (int) Math.toDegrees(values[0]);
        if (orientationDegrees_new < 0) {
            orientationDegrees_new += 360;
        }

        // Broadcasts only on a whole-degree change, which limits traffic at SENSOR_DELAY_NORMAL
        // rates.
        if (orientationDegrees_new != orientationDegrees) {
            orientationDegrees = orientationDegrees_new;
            Intent intent = new Intent();
            intent.setAction(LocationService.BROADCAST_ORIENTATION_ACTION);
            intent.putExtra("data", orientationDegrees);
            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    /**
     * 用户卫星状态
     */
    class GnssStatusCallback extends GnssStatus.Callback {


        @Override
        public void onStarted() {
            Log.d("GNSS状态", "开始");
        }

        @Override
        public void onStopped() {
            Log.d("GNSS状态", "停止");
        }

        @Override
        public void onFirstFix(int ttffMillis) {
            Log.d("GNSS状态", "首次修正耗时(毫秒):" + ttffMillis);
        }

        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {

            // getSatelliteCount counts every satellite in the status, not only those used in the
            // fix.
            int satelliteCount_now = status.getSatelliteCount();
            if (satelliteCount_now != satelliteCount) {
                satelliteCount = satelliteCount_now;
                Log.d("GNSS状态", "卫星数量变为:" + satelliteCount_now);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_SATELLITE_COUNT_ACTION);
                intent.putExtra("data", satelliteCount_now);
                broadcastManager.sendBroadcast(intent);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound; binding throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");

        logFile = new File(getExternalCacheDir(), "debug.log");

        Intent mainActivityIntent = new Intent(this, MainActivity.class);
        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_ACTIVITY_CLEAR_TASK makes a tap on the notification open MainActivity in a fresh
        // task.
        mainActivityPendingIntent = PendingIntent.getActivity(this, 0, mainActivityIntent, 0);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O onward, so older versions skip creating
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "运行通知", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("开启这个可以保障后台运行!");
            channel.enableLights(true);
            channel.setLightColor(Color.YELLOW);
            notificationManager.createNotificationChannel(channel);
        }
        // The foreground notification goes up before sensors and location are set up, showing the
        // no-satellite tip until a status change or fix replaces the text.
        showGoingNotification(getString(R.string.tip_no_satellite));

        broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
        preferences = getSharedPreferences(getString(R.string.preference_file), Context.MODE_PRIVATE);
        db = Db.getDb(getApplicationContext());

        // Sensors are registered whatever the location permission, so heading broadcasts run even
        // without GPS.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        //获取加速度设备
        Sensor aSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        //获取地磁场设备
        Sensor mSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        //注册传感器
        sensorManager.registerListener(this, aSensor, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);

        // Without fine location only an alert is shown. No location or GNSS callbacks are
        // registered, and gnssStatusCallback stays null.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            showAlertNotification(getString(R.string.permission_denied));
        } else {

            /**
             * @param provider 位置提供器
             * @param minTime 位置信息更新周期（单位：毫秒）
             * @param minDistance 位置变化最小距离-距离变多少才更新
             * @param listener 位置变化监听器
             */
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, this);
            // GnssStatus.Callback needs API 24, so on older devices no satellite-count broadcast
            // is sent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                gnssStatusCallback = new GnssStatusCallback();
                locationManager.registerGnssStatusCallback(gnssStatusCallback);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        /*
        * START_STICKY：可以在源码看到它的含义：// 这意味着如果 “SystemService” 终止了 "Service"，请重新创建“服务”并调用一次 `onStartCommand（）`，除非有要分发的挂起 “意图”。
        这在运行由另一个任务启动的东西时很有用，如执行给定指令的 `playing music` 或 `nothing`，通过不发送待处理的 “意图” 而是具有停止的 “意图”，这可以被认为是 `completed`。
        * */
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        // Unregisters this listener from both sensors at once.
        sensorManager.unregisterListener(this);
        locationManager.removeUpdates(this);
        // The null check covers devices below Android N and the case where permission was missing
        // in onCreate.
        if (gnssStatusCallback != null) {
            locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
        }
    }

}
