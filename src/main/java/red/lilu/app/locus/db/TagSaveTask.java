/*
 * Replaces a point's tags on a background thread by deleting all of its rows and then inserting
 * one row per tag, then tells the listener on the main thread.
 */
package red.lilu.app.locus.db;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * The point's tags become the given list.
 */
@SuppressLint("StaticFieldLeak")
public class TagSaveTask extends AsyncTask<Void, Void, Void> {

    private Listener listener;
    private Db db;
    private Long id;
    private List<String> tags;

    public interface Listener {
        void onDone();
    }

    public TagSaveTask(Listener listener, Db db, Long id, List<String> tags) {
        this.listener = listener;
        this.db = db;
        this.id = id;
        this.tags = tags;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        TagDao tagDao = db.tagDao();
        tagDao.delete(Lists.newArrayList(id));
        for (String tag : tags) {
            // Each insert is its own transaction, separate from the delete, and a tag repeated in
            // the list goes through INSERT OR IGNORE.
            tagDao.insert(new Tag(id, tag));
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        this.listener.onDone();
    }
}
