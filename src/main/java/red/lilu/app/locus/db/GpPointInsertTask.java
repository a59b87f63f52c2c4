/*
 * Inserts the points passed to execute on a background thread, logs how many ids came back and
 * hands the new row ids to the listener on the main thread.
 */
package red.lilu.app.locus.db;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;

import java.util.List;

@SuppressLint("StaticFieldLeak")
public class GpPointInsertTask extends AsyncTask<GpPoint, Void, List<Long>> {

    private Listener listener;

    private Db db;

    public interface Listener {
        void onDone(List<Long> idList);
    }

    public GpPointInsertTask(Listener listener, Db db) {
        this.listener = listener;
        this.db = db;
    }

    @Override
    protected List<Long> doInBackground(GpPoint... gpPoints) {
        return this.db.gpPointDao().insert(gpPoints);
    }

    @Override
    protected void onPostExecute(List<Long> idList) {
        Log.d("添加点", "保存数量" + idList.size());
        this.listener.onDone(idList);
    }
}
