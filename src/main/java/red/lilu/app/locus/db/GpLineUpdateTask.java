/*
 * Runs the DAO update for one id on a background thread and delivers its result on the main
 * thread.
 */
package red.lilu.app.locus.db;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

/**
 * Changes a track's name and description; reports the number of rows changed.
 */
@SuppressLint("StaticFieldLeak")
public class GpLineUpdateTask extends AsyncTask<Void, Void, Integer> {

    private Listener listener;
    private Db db;
    private long id;
    private String name;
    private String description;

    public interface Listener {
        void onDone(Integer count);
    }

    public GpLineUpdateTask(Listener listener, Db db, long id, String name, String description) {
        this.listener = listener;
        this.db = db;
        this.id = id;
        this.name = name;
        this.description = description;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        // The primitive id is boxed into the DAO's Long parameter, so it is never null here. The
        // count is 0 when no track has this id.
        return db.gpLineDao().update(id, name, description);
    }

    @Override
    protected void onPostExecute(Integer count) {
        // This runs on the main thread.
        this.listener.onDone(count);
    }
}
