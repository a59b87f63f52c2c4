/*
 * Exports chosen tracks and places as a zipped GeoJSON file on a background thread. Each selected
 * GpLine becomes a LineString feature carrying its id, name and description. The GpPoint rows
 * chosen from the track and place id sets become Point features with their readings, space-joined
 * tags and owning line id. The collection is written into a temporary folder in cacheDir, zipped
 * beside it, and the folder is then removed. The zip, or null on an I/O error, goes to the
 * listener on the main thread.
 */
package red.lilu.app.locus.db;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mil.nga.sf.geojson.Feature;
import mil.nga.sf.geojson.FeatureCollection;
import mil.nga.sf.geojson.FeatureConverter;
import mil.nga.sf.geojson.LineString;
import mil.nga.sf.geojson.Position;

import org.apache.commons.io.FileUtils;
import org.joda.time.LocalDateTime;
import org.zeroturnaround.zip.ZipUtil;

@SuppressLint("StaticFieldLeak")
public class ExportTask extends AsyncTask<Void, Void, File> {

    private Listener listener;
    private Db db;
    private File cacheDir;
    /**
     * Ids of GpLine rows to export. They also decide which GpPoint rows are chosen.
     */
    private HashSet<Long> trackIdSet;
    /**
     * Ids of individual GpPoint rows to export; this set may be empty.
     */
    private HashSet<Long> placeIdSet;
    private String fileName;

    /**
     * Written into every feature's source property.
     */
    public static final String SOURCE = "里路越野轨迹V1";

    public ExportTask(Listener listener, Db db, File cacheDir, HashSet<Long> trackIdSet, HashSet<Long> placeIdSet, String fileName) {
        this.listener = listener;
        this.db = db;
        this.cacheDir = cacheDir;
        this.trackIdSet = trackIdSet;
        this.placeIdSet = placeIdSet;
        this.fileName = fileName;
    }


    @Override
    protected File doInBackground(Void... voids) {
        FeatureCollection featureCollection = new FeatureCollection();
        // Built even when trackIdSet is empty, but passed to a DAO only in branches where the set
        // has entries.
        ArrayList<Long> idList = Lists.newArrayList(trackIdSet);
        List<GpLine> gpLineList;
        List<GpPoint> gpPointList = null;

        if (trackIdSet.size() > 0) {
            gpLineList = db.gpLineDao().query(idList);
            for (GpLine line : gpLineList) {
                List<Position> positionList = new ArrayList<>();
                // Each stored point becomes a Position with x first, which Version1Task fills with
                // longitude, and then y.
                for (mil.nga.sf.Point gpPoint : line.geometry.getPoints()) {
                    positionList.add(new Position(gpPoint.getX(), gpPoint.getY()));
                }
                LineString lineString = new LineString();
                lineString.setCoordinates(positionList);
                Map<String, Object> properties = new LinkedHashMap<>();
                properties.put("source", SOURCE);
                // _id carries the line's row id, so exported points can be linked back to their
                // line through _lines_id.
                properties.put("_id", line.id);
                properties.put("name", line.name);
                properties.put("description", line.description);
                Feature lineFeature = new Feature(lineString);
                lineFeature.setProperties(properties);

                featureCollection.addFeature(lineFeature);
            }
            Log.d("调试", "轨迹数量:" + gpLineList.size());
        }
        // With no place ids but some tracks, every point on those tracks is exported. With place
        // ids, points are chosen by both sets when tracks are also selected, or by place ids
        // alone. With both sets empty, gpPointList stays null and the file holds an empty
        // collection.
        if (placeIdSet.size() == 0 && trackIdSet.size() > 0) {
            gpPointList = db.gpPointDao().queryWithLinesId(idList);
        } else if (placeIdSet.size() > 0) {
            if (trackIdSet.size() > 0) {
                gpPointList = db.gpPointDao().query(idList, Lists.newArrayList(placeIdSet));
            } else {
                gpPointList = db.gpPointDao().query(Lists.newArrayList(placeIdSet));
            }
        }
        if (gpPointList != null) {
            TagDao tagDao = db.tagDao();
            for (GpPoint gpPoint : gpPointList) {
                mil.nga.sf.geojson.Point point = new mil.nga.sf.geojson.Point();
                point.setCoordinates(new Position(gpPoint.geometry.getX(), gpPoint.geometry.getY()));
                // One tag query is made per point. Tags are joined by single spaces, so camp and
                // water become "camp water", and no tags gives an empty string.
                List<String> tags = tagDao.query(gpPoint.id);
                Map<String, Object> properties = new LinkedHashMap<>();
                properties.put("source", SOURCE);
                properties.put("name", gpPoint.name);
                properties.put("description", gpPoint.description);
                properties.put("timestamp", gpPoint.timestamp);
                properties.put("altitude", gpPoint.altitude);
                properties.put("accuracy", gpPoint.accuracy);
                properties.put("bearing", gpPoint.bearing);
                properties.put("speed", gpPoint.speed);
                properties.put("tags", Joiner.on(" ").join(tags));
                properties.put("_lines_id", gpPoint.lines_id);
                Feature pointFeature = new Feature(point);
                pointFeature.setProperties(properties);
                featureCollection.addFeature(pointFeature);
            }
            Log.d("调试", "地点数量:" + gpPointList.size());
        }

        try {
            // With fileName "trip" the stem is "trip-里路轨迹-" plus today's date as yyyyMMdd. The
            // same stem names the folder, the .geojson inside it and the .zip beside it.
            String outFileName = String.format("%s-里路轨迹-%s", fileName, LocalDateTime.now().toString("yyyyMMdd"));
            File outFile = new File(cacheDir, outFileName + ".zip");
            File tmpFolder = new File(cacheDir, outFileName);
            FileUtils.forceMkdir(tmpFolder);
            File openFile = new File(tmpFolder, outFileName + ".geojson");
            FileUtils.writeStringToFile(openFile, FeatureConverter.toStringValue(featureCollection), "UTF-8");
            // The folder is zipped and then deleted, leaving only the zip in cacheDir for the
            // listener.
            ZipUtil.pack(tmpFolder, outFile);
            FileUtils.deleteDirectory(tmpFolder);
            return outFile;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after an IOException, in which case the listener receives null instead of a
        // file.
        return null;
    }

    @Override
    protected void onPostExecute(File file) {
        listener.onDone(file);
    }


    public interface Listener {
        void onDone(File file);
    }
}
