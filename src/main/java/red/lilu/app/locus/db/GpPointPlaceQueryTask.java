/*
 * Loads place points on a background thread and hands them to the listener on the main thread. An
 * optional id set chooses between all places, only those ids, or every place except those ids.
 */
package red.lilu.app.locus.db;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

@SuppressLint("StaticFieldLeak")
public class GpPointPlaceQueryTask extends AsyncTask<Void, Void, List<GpPoint>> {

    private Listener listener;

    private Db db;
    private Set<Long> idSet;
    private boolean isNotIn;

    public interface Listener {
        void onDone(List<GpPoint> poiList);
    }

    public GpPointPlaceQueryTask(Listener listener, Db db, @Nullable Set<Long> idSet, boolean isNotIn) {
        this.listener = listener;
        this.db = db;
        this.idSet = idSet;
        this.isNotIn = isNotIn;
    }

    @Override
    protected List<GpPoint> doInBackground(Void... voids) {
        // A null or empty set means no filter, so isNotIn is ignored then; with ids {3, 7},
        // isNotIn true returns every place but 3 and 7, and false returns only 3 and 7.
        if (this.idSet == null || this.idSet.isEmpty()) {
            return this.db.gpPointDao().queryPlace();
        } else {
            if (this.isNotIn) {
                return this.db.gpPointDao().queryPlaceExclude(Lists.newArrayList(this.idSet));
            }else {
                return this.db.gpPointDao().queryPlace(Lists.newArrayList(this.idSet));
            }
        }
    }

    @Override
    protected void onPostExecute(List<GpPoint> poiList) {
        this.listener.onDone(poiList);
    }
}
