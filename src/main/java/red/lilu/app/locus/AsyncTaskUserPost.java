/*
 * Posts my user id and new name as a form in the background. The listener gets the response text
 * on the main thread, or null when the request throws.
 */
package red.lilu.app.locus;

import android.os.AsyncTask;

import javax.annotation.Nullable;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Tells the group server my new user name.
 */
public class AsyncTaskUserPost extends AsyncTask<Void, Void, String> {
    private Listener listener;
    private String userId;
    private String userName;

    public interface Listener {
        void onDone(@Nullable String text);
    }

    public AsyncTaskUserPost(Listener listener, String userId, String userName) {
        this.listener = listener;
        this.userId = userId;
        this.userName = userName;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            Request request = new Request.Builder()
                    .url("https://locus.app.example:4000/user")
                    .post(new FormBody.Builder()
                            .add("userId", userId)
                            .add("userName", userName)
                            .build())
                    .build();
            // An HTTP error status does not throw, so its body comes back as a normal result.
            return new OkHttpClient().newCall(request).execute().body().string();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String text) {
        listener.onDone(text);
    }
}
