/*
 * Fetches the group's member list with a GET that carries the group id as a query parameter. The
 * listener gets the raw response text on the main thread, or null if the request throws.
 */
package red.lilu.app.locus;

import android.os.AsyncTask;

import javax.annotation.Nullable;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Asks the group server for the names of the group's members, as a JSON array.
 */
public class AsyncTaskUserGet extends AsyncTask<Void, Void, String> {
    private Listener listener;
    private String groupId;

    public interface Listener {
        void onDone(@Nullable String userJson);
    }

    public AsyncTaskUserGet(Listener listener, String groupId) {
        this.listener = listener;
        this.groupId = groupId;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            HttpUrl url = HttpUrl.get("https://locus.app.example:4000/user").newBuilder()
                    .addQueryParameter("groupId", groupId)
                    .build();
            Request request = new Request.Builder().url(url).build();
            return new OkHttpClient().newCall(request).execute().body().string();
        } catch (Exception e) {
            e.printStackTrace();
            // Null means the call threw. An HTTP error status instead delivers its body, which
            // need not be a JSON array.
            return null;
        }
    }

    @Override
    protected void onPostExecute(String userJson) {
        listener.onDone(userJson);
    }
}
