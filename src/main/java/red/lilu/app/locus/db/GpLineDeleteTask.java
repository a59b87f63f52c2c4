/*
 * Deletes the tracks whose ids are in idSet on a background thread, then tells the listener on the
 * main thread.
 */
package red.lilu.app.locus.db;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.google.common.collect.Lists;

import java.util.Set;

/**
 * Deletes the given tracks in the background and reports on the main thread.
 */
@SuppressLint("StaticFieldLeak")
public class GpLineDeleteTask extends AsyncTask<Void, Void, Boolean> {

    private Listener listener;
    private Db db;
    private Set<Long> idSet;

    public interface Listener {
        void onDone(Boolean success);
    }

    public GpLineDeleteTask(Listener listener, Db db, Set<Long> idSet) {
        this.listener = listener;
        this.db = db;
        this.idSet = idSet;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // The set is copied into a list because the DAO takes a List, and order does not matter
        // for IN.
        db.gpLineDao().delete(Lists.newArrayList(this.idSet));
        // This line is reached only when delete returns normally, so the result is always true.
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        this.listener.onDone(result);
    }
}
