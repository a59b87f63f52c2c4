/*
 * Imports GeoJSON from a content Uri into the local database, either one file or a zip of .geojson
 * files. doInBackground copies the stream into the cache folder, unpacks archives and passes each
 * file to saveFile, which parses it and runs SaveRunnable in one transaction per file.
 * SaveRunnable turns line features into lines and point features into points with tags, and links
 * points to lines read earlier in the same file. The listener gets true, or false after any
 * exception or an empty archive.
 */
package red.lilu.app.locus.db;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import mil.nga.sf.GeometryType;
import mil.nga.sf.LineString;
import mil.nga.sf.Point;
import mil.nga.sf.geojson.Feature;
import mil.nga.sf.geojson.FeatureCollection;
import mil.nga.sf.geojson.FeatureConverter;
import mil.nga.sf.geojson.Position;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.joda.time.LocalDateTime;
import org.zeroturnaround.zip.ZipUtil;

@SuppressLint("StaticFieldLeak")
public class ImportTask extends AsyncTask<Uri, Void, Boolean> {

    private Listener listener;
    private Db db;
    private ContentResolver contentResolver;
    /**
     * Each import writes a randomly named copy here, plus a randomly named unpack folder for
     * archives, so separate imports do not share paths.
     */
    private File cacheDir;

    /**
     * 解析并保存数据
     *
     * @param file {"type"="FeatureCollection", "features=[]"}
     * @throws IOException
     */
    private void saveFile(File file) throws IOException {
        String json = FileUtils.readFileToString(file, "UTF-8");
        FeatureCollection featureCollection = FeatureConverter.toFeatureCollection(json);
        // Running the whole file in one transaction means that an exception on any feature, such
        // as a number that fails to parse, rolls back every row this file had inserted.
        db.runInTransaction(new SaveRunnable(featureCollection));
    }

    private class SaveRunnable implements Runnable {
        private FeatureCollection featureCollection;

        public SaveRunnable(FeatureCollection featureCollection) {
            this.featureCollection = featureCollection;
        }

        @Override
        public void run() {
            GpLineDao gpLineDao = db.gpLineDao();
            GpPointDao gpPointDao = db.gpPointDao();
            TagDao tagDao = db.tagDao();

            // Maps each line's "_id" property in the file to the row id the database assigned. It
            // lives for one file only, so a point must come after its line in the same file.
            Map<Long, Long> lineIdMap = new HashMap<>();
            for (Feature feature : featureCollection.getFeatures()) {
                Map<String, Object> properties = feature.getProperties();
                if (feature.getGeometryType().equals(GeometryType.LINESTRING)) {
                    mil.nga.sf.geojson.LineString geoJsonLine = (mil.nga.sf.geojson.LineString) feature.getGeometry();
                    LineString line = new LineString();
                    for (Position point : geoJsonLine.getCoordinates()) {
                        Point p = new Point(point.getX(), point.getY());
                        line.addPoint(p);
                    }

                    // The default name is the import prefix plus a 17-digit local timestamp to the
                    // millisecond. A present "name" key replaces it even when its value is null,
                    // which becomes the text "null".
                    String lineName = "导入-" + LocalDateTime.now().toString("yyyyMMddHHmmssSSS");
                    if (properties.containsKey("name")) {
                        lineName = String.valueOf(properties.get("name"));
                    }

                    String lineDescription = "";
                    if (properties.containsKey("description")) {
                        lineDescription = String.valueOf(properties.get("description"));
                    }

                    GpLine gpLine = new GpLine(line, lineName, lineDescription);
                    long lineId = gpLineDao.insert(gpLine).get(0);
                    // "_id" is read through its text form, so it must parse as a whole number; a
                    // missing key gives the text "null" and a NumberFormatException that aborts
                    // the file.
                    lineIdMap.put(Long.valueOf(String.valueOf(properties.get("_id"))), lineId);
                    Log.d("已经导入轨迹:", String.valueOf(properties.get("name")));
                } else if (feature.getGeometryType().equals(GeometryType.POINT)) {
                    mil.nga.sf.geojson.Point geoJsonPoint = (mil.nga.sf.geojson.Point) feature.getGeometry();
                    Point point = new Point(geoJsonPoint.getCoordinates().getX(), geoJsonPoint.getCoordinates().getY());
                    String pointName = "导入-" + LocalDateTime.now().toString("yyyyMMddHHmmssSSS");
                    // Without "_lines_id", a point is stored with line id -1 and zero timestamp,
                    // altitude, accuracy, speed and bearing.
                    long lineId = -1L;
                    long timestamp = 0L;
                    double altitude = 0D;
                    double accuracy = 0D;
                    double speed = 0D;
                    double bearing = 0D;
                    if (properties.containsKey("_lines_id")) {
                        lineId = Long.valueOf(String.valueOf(properties.get("_lines_id")));
                        // Only a positive line id is remapped and brings the track fields; 0 or a
                        // negative value is stored as read. If that line was not seen earlier in
                        // this file, the lookup returns null, unboxing throws and the file is
                        // aborted.
                        if (lineId > 0) {
                            lineId = lineIdMap.get(lineId);
                            timestamp = Long.valueOf(String.valueOf(properties.get("timestamp")));
                            altitude = Double.valueOf(String.valueOf(properties.get("altitude")));
                            accuracy = Double.valueOf(String.valueOf(properties.get("accuracy")));
                            speed = Double.valueOf(String.valueOf(properties.get("speed")));
                            bearing = Double.valueOf(String.valueOf(properties.get("bearing")));
                        }
                    }

                    if (properties.containsKey("name")) {
                        pointName = String.valueOf(properties.get("name"));
                    }

                    String pointDescription = "";
                    if (properties.containsKey("description")) {
                        pointDescription = String.valueOf(properties.get("description"));
                    }

                    GpPoint gpPoint = new GpPoint(point, pointName, pointDescription, timestamp, altitude, accuracy, speed, bearing, lineId);
                    Long id = gpPointDao.insert(gpPoint).get(0);

                    // Tags are inserted after the point so that its new id is known. The text is
                    // split on single spaces, so "river camp" gives two tags, and a tag the point
                    // already has is skipped by the DAO's ignore rule.
                    if (properties.containsKey("tags")) {
                        String tags = String.valueOf(properties.get("tags"));
                        if (!tags.isEmpty()) {
                            for (String tag : tags.split(" ")) {
                                tagDao.insert(new Tag(id, tag));
                            }
                        }
                    }

                    Log.d("已经导入地点:", pointName + ", " + id);
                }
            }
        }
    }

    public ImportTask(Listener listener, Db db, ContentResolver contentResolver, File cacheDir) {
        this.listener = listener;
        this.db = db;
        this.contentResolver = contentResolver;
        this.cacheDir = cacheDir;
    }

    @Override
    protected Boolean doInBackground(Uri... uris) {
        try {
            Uri uri = uris[0];
            String fileRandomName = UUID.randomUUID().toString();
            File targetFile = new File(cacheDir, fileRandomName);
            FileUtils.copyInputStreamToFile(contentResolver.openInputStream(uri), targetFile);

            // The format is chosen from the extension of the Uri text, case-sensitively: only a
            // lowercase "zip" is unpacked, and anything else is parsed as GeoJSON directly.
            String extension = FilenameUtils.getExtension(uri.toString());
            if (extension.equals("zip")) {
                String targetDirName = UUID.randomUUID().toString();
                File targetDir = new File(cacheDir, targetDirName);
                FileUtils.forceMkdir(targetDir);

                ZipUtil.unpack(targetFile, targetDir);

                // Only files ending in ".geojson" at the top level of the unpacked folder are
                // found, because a null directory filter keeps subfolders out of the search.
                Collection<File> list = FileUtils.listFiles(targetDir, FileFilterUtils.suffixFileFilter(".geojson"), null);

                if (list.size() == 0) {
                    return false;
                }

                // Each file commits in its own transaction, so if a later file fails, the earlier
                // ones stay imported while the task still reports false.
                for (File file : list) {
                    saveFile(file);
                }

                FileUtils.deleteDirectory(targetDir);
            } else {
                saveFile(targetFile);
            }

            targetFile.delete();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        this.listener.onDone(result);
    }

    public interface Listener {
        void onDone(Boolean isOk);
    }
}
