/*
 * Posts my position to the server in the background as a form holding group id, user id,
 * longitude, latitude and accuracy. The listener gets the response text on the main thread, or
 * null if the request threw.
 */
package red.lilu.app.locus;

import android.location.Location;
import android.os.AsyncTask;

import javax.annotation.Nullable;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Sends my position to the group server, which hands it on to the group's other members.
 */
public class AsyncTaskLocationPost extends AsyncTask<Void, Void, String> {
    private Listener listener;
    private String groupId;
    private String userId;
    private Location location;

    public interface Listener {
        void onDone(@Nullable String result);
    }

    public AsyncTaskLocationPost(Listener listener, String groupId, String userId, Location location) {
        this.listener = listener;
        this.groupId = groupId;
        this.userId = userId;
        this.location = location;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            Request request = new Request.Builder()
                    .url("https://locus.app.example:4000/location")
                    .post(new FormBody.Builder()
                            .add("groupId", groupId)
                            .add("userId", userId)
                            .add("lon", String.valueOf(location.getLongitude()))
                            .add("lat", String.valueOf(location.getLatitude()))
                            .add("acc", String.valueOf(location.getAccuracy()))
                            .build())
                    .build();
            return new OkHttpClient().newCall(request).execute().body().string();
        } catch (Exception e) {
            // Only exceptions reach here; an HTTP error status still returns its body as the
            // result, so the listener sees that text rather than null.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // This runs on the main thread, so the listener may touch views.
        listener.onDone(result);
    }
}
