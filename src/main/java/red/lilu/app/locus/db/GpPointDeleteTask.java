/*
 * Deletes a set of points off the main thread: the id set is copied into a list, the points with
 * those ids are removed, then the tag rows attached to them, and the listener gets true on the
 * main thread.
 */
package red.lilu.app.locus.db;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Set;

@SuppressLint("StaticFieldLeak")
public class GpPointDeleteTask extends AsyncTask<Void, Void, Boolean> {

    private Listener listener;
    private Db db;
    private Set<Long> idSet;

    public interface Listener {
        void onDone(Boolean isDone);
    }

    public GpPointDeleteTask(Listener listener, Db db, Set<Long> idSet) {
        this.listener = listener;
        this.db = db;
        this.idSet = idSet;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        ArrayList<Long> ids = Lists.newArrayList(this.idSet);
        db.gpPointDao().delete(ids);
        db.tagDao().delete(ids);
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        this.listener.onDone(result);
    }
}
