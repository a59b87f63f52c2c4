/*
 * Fetches, on a background thread, the points that belong to the given line ids and passes that
 * list to the listener on the main thread; how lines are matched is left to the point DAO's
 * line-id query.
 */
package red.lilu.app.locus.db;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import java.util.List;

@SuppressLint({"StaticFieldLeak"})
public class GpPointQueryTask extends AsyncTask<Void, Void, List<GpPoint> > {

    private Listener listener;

    private Db db;
    private List<Long> lineIdList;

    public interface Listener {
        void onDone(List<GpPoint> gpPointList);
    }

    public GpPointQueryTask(Listener listener, Db db, List<Long> lineIdList) {
        this.listener = listener;
        this.db = db;
        this.lineIdList = lineIdList;
    }

    @Override
    protected List<GpPoint> doInBackground(Void... voids) {
        return this.db.gpPointDao().queryWithLinesId(this.lineIdList);
    }

    @Override
    protected void onPostExecute(List<GpPoint> gpPointList) {
        this.listener.onDone(gpPointList);
    }
}
