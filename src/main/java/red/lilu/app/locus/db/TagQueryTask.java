/*
 * Reads tags on an AsyncTask background thread and hands the Result to the listener on the main
 * thread. The distinct tag list is always read, and each of the other two reads runs only when its
 * argument is non-null.
 */
package red.lilu.app.locus.db;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Loads every tag, the tags of one point (when an id is given) and the points carrying any of the
 * given tags (when tags are given).
 */
@SuppressLint("StaticFieldLeak")
public class TagQueryTask extends AsyncTask<Void, Void, TagQueryTask.Result> {

    private Listener listener;
    private Db db;
    private Long id;
    private List<String> tags;

    public interface Listener {
        void onDone(Result result);
    }

    /**
     * my and ids stay null when no id or tag list was given, which tells a read that was not asked
     * for apart from an empty answer.
     */
    public static class Result {
        public List<String> all;
        @Nullable
        public List<String> my;
        @Nullable
        public List<Long> ids;
    }

    public TagQueryTask(Listener listener, Db db, @Nullable Long id, @Nullable List<String> tags) {
        this.listener = listener;
        this.db = db;
        this.id = id;
        this.tags = tags;
    }

    @Override
    protected Result doInBackground(Void... voids) {
        TagDao tagDao = db.tagDao();
        Result result = new Result();
        result.all = tagDao.query();
        if (id != null) {
            result.my = tagDao.query(id);
        }
        if (tags != null) {
            // A point that matches several of the tags appears once per match.
            result.ids = tagDao.query(tags);
        }
        return result;
    }

    @Override
    protected void onPostExecute(Result result) {
        this.listener.onDone(result);
    }
}
