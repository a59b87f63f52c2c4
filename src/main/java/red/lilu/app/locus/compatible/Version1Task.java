/*
 * Imports tracks from an earlier data archive into the Room database on a background thread. The
 * zip behind the given Uri is unpacked into the app's external documents directory. Each
 * track_info_ JSON file is then paired with its track_gps_ file by name. Each pair becomes one
 * GpLine row, built from all the points, plus one GpPoint row per fix, linked to that line by the
 * line's generated id. The unpacked track_ files are deleted afterwards, and the listener is told
 * on the main thread whether the import succeeded.
 */
package red.lilu.app.locus.compatible;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import mil.nga.sf.LineString;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.zeroturnaround.zip.ZipUtil;

import red.lilu.app.locus.db.Db;
import red.lilu.app.locus.db.GpLine;
import red.lilu.app.locus.db.GpPoint;

/**
 * 从旧版本(V1)的数据导入
 */
@SuppressLint("StaticFieldLeak")
public class Version1Task extends AsyncTask<Void, Void, Boolean> {

    private Listener listener;
    private Context context;
    private Uri uri;

    public Version1Task(Listener listener, Context context, Uri uri) {
        this.listener = listener;
        this.context = context;
        this.uri = uri;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            Db db = Db.getDb(context);
            Gson gson = new Gson();
            // Unpacked files go straight into this shared directory, alongside anything already
            // there.
            File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                // The stream is closed right after unpacking, and later steps read only the
                // extracted files in dir.
                ZipUtil.unpack(in, dir);
            }

            // The null directory filter keeps the search to dir itself, without descending into
            // subfolders.
            Collection<File> files = FileUtils.listFiles(dir, FileFilterUtils.prefixFileFilter("track_info_"), null);
            // An archive with no track_info_ file counts as a failure.
            if (files.size() == 0) return false;
            for (File file : files) {
                TrackInfo trackInfo = gson.fromJson(FileUtils.readFileToString(file, "UTF-8"), TrackInfo.class);
                LineString lineString = new LineString();
                // Each info file is paired with its points file by renaming the prefix, so
                // track_info_3.json is matched with track_gps_3.json.
                File gpsFile = new File(dir, file.getName().replaceFirst("track_info", "track_gps"));
                List<TrackPointInfo> trackPointInfoList = gson.fromJson(FileUtils.readFileToString(gpsFile, "UTF-8"), new TypeToken<List<TrackPointInfo>>() {
                }.getType());

                for (TrackPointInfo trackPointInfo : trackPointInfoList) {
                    // The x coordinate is the longitude and y the latitude, the order ExportTask
                    // reads them back in.
                    lineString.addPoint(new mil.nga.sf.Point(trackPointInfo.longitude, trackPointInfo.latitude));
                }
                // The line is inserted first because every point below needs its generated id as
                // lines_id. Insert returns one id per argument, so index 0 is this line's id.
                Long lines_id = db.gpLineDao().insert(new GpLine(lineString, trackInfo.name, trackInfo.description)).get(0);

                List<GpPoint> gpPointList = new ArrayList<>();
                for (TrackPointInfo trackPointInfo : trackPointInfoList) {
                    mil.nga.sf.Point point = new mil.nga.sf.Point(trackPointInfo.longitude, trackPointInfo.latitude);
                    // Points get an empty name and description, and every other reading is copied
                    // as stored.
                    gpPointList.add(new GpPoint(point, "", "", trackPointInfo.timestamp, trackPointInfo.altitude, trackPointInfo.accuracy, trackPointInfo.speed, trackPointInfo.bearing, lines_id));
                }
                db.gpPointDao().insert(gpPointList.toArray(new GpPoint[0]));
            }

            // The prefix track_ matches both the info and the gps files, so this removes all
            // unpacked track data after the import.
            Collection<File> file_list = FileUtils.listFiles(dir, FileFilterUtils.prefixFileFilter("track_"), null);

            for (File file : file_list) {
                file.delete();
            }

            return true;
        } catch (Exception e) {
            // Any exception, from an unreadable zip to malformed JSON or a failed insert, ends the
            // task with false.
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        listener.onDone(aBoolean);
    }

    public interface Listener {
        void onDone(Boolean success);
    }
}
