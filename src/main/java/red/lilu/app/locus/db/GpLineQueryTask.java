/*
 * Loads tracks in the background and hands the list to the listener on the main thread, choosing
 * among three DAO queries based on idSet and isNotIn.
 */
package red.lilu.app.locus.db;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Loads tracks either all, only those in idSet, or all except idSet, depending on isNotIn.
 */
@SuppressLint("StaticFieldLeak")
public class GpLineQueryTask extends AsyncTask<Void, Void, List<GpLine>> {

    private Listener listener;

    private Db db;
    private Set<Long> idSet;
    /**
     * Consulted only when idSet has entries; with a null or empty set it has no effect.
     */
    private boolean isNotIn;

    public interface Listener {
        void onDone(List<GpLine> list);
    }

    public GpLineQueryTask(Listener listener, Db db, @Nullable Set<Long> idSet, boolean isNotIn) {
        this.listener = listener;
        this.db = db;
        this.idSet = idSet;
        this.isNotIn = isNotIn;
    }

    @Override
    protected List<GpLine> doInBackground(Void... voids) {
        // A null or empty set returns every track.
        if (this.idSet == null || this.idSet.isEmpty()) {
            return this.db.gpLineDao().query();
        } else if (this.isNotIn) {
            // For example, ids {2, 5} with isNotIn set return every other track.
            return this.db.gpLineDao().queryExclude(Lists.newArrayList(this.idSet));
        } else {
            // Ids with no row are skipped, so the list may be shorter than the set.
            return this.db.gpLineDao().query(Lists.newArrayList(this.idSet));
        }
    }

    @Override
    protected void onPostExecute(List<GpLine> list) {
        this.listener.onDone(list);
    }
}
