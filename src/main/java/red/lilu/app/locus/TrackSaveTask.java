/*
 * Turns the recorded points into a stored track on a background thread: it reads the points,
 * builds a line from them in order, inserts it as a new track and tags the points with that
 * track's id. The listener gets true on success and false when there are too few points or any
 * step throws.
 */
package red.lilu.app.locus;

import android.os.AsyncTask;

import java.util.List;

import mil.nga.sf.LineString;

import org.joda.time.LocalDateTime;

import red.lilu.app.locus.db.Db;
import red.lilu.app.locus.db.GpLine;
import red.lilu.app.locus.db.GpPoint;

public class TrackSaveTask extends AsyncTask<Void, Void, Boolean> {
    private Listener listener;
    private Db db;

    public interface Listener {
        /**
         * 异步动作完成时在UI线程回调
         *
         * @param success true成功, false失败
         */
        void onDone(Boolean success);
    }

    public TrackSaveTask(Listener listener, Db db) {
        this.listener = listener;
        this.db = db;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            // 获取点
            List<GpPoint> list = db.gpPointDao().queryLinePoints();
            // Fewer than three points, for example two, are rejected with false before anything is
            // written.
            if (list.size() < 3) {
                return false;
            }

            // 保存为线
            LineString geometry = new LineString();
            for (GpPoint point : list) {
                geometry.addPoint(point.geometry);
            }
            // Named after the current local time in the pattern yyyyMMdd_HHmmss, with a
            // placeholder description that the edit form shows as blank.
            GpLine line = new GpLine(geometry, LocalDateTime.now().toString("yyyyMMdd_HHmmss"), "及时修改名称和描述");
            // The insert returns a list of new ids; the single inserted track's id is its first
            // element, and the points are linked to that id next.
            Long id = db.gpLineDao().insert(line).get(0);

            // 修改点对应的线ID
            db.gpPointDao().setTrackId(id);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 在UI线程中执行
     *
     * @param result 阶段执行结果
     */
    @Override
    protected void onPostExecute(Boolean result) {
        listener.onDone(result);
    }
}
