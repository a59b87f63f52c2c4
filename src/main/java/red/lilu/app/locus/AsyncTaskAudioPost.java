/*
 * Posts one recorded audio clip to the server in the background and passes the response body, as
 * text, to the listener on the main thread. The group and user travel as query parameters, while
 * the clip bytes form the raw request body. Any exception yields null instead.
 */
package red.lilu.app.locus;

import android.os.AsyncTask;

import javax.annotation.Nullable;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Sends one push-to-talk recording to the group server, which plays it to the group's other members.
 */
public class AsyncTaskAudioPost extends AsyncTask<Void, Void, String> {
    private Listener listener;
    private String groupId;
    private String userId;
    private byte[] audio;

    public interface Listener {
        void onDone(@Nullable String result);
    }

    public AsyncTaskAudioPost(Listener listener, String groupId, String userId, byte[] audio) {
        this.listener = listener;
        this.groupId = groupId;
        this.userId = userId;
        this.audio = audio;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            // addQueryParameter percent-encodes the ids, so spaces or reserved characters in them
            // keep the URL valid.
            HttpUrl url = HttpUrl.get("https://locus.app.example:4000/audio").newBuilder()
                    .addQueryParameter("groupId", groupId)
                    .addQueryParameter("userId", userId)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(RequestBody.create(MediaType.get("audio/3gpp"), audio))
                    .build();
            return new OkHttpClient().newCall(request).execute().body().string();
        } catch (Exception e) {
            // Only exceptions reach here. An HTTP error status does not throw, so its body is
            // still returned as the result.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        listener.onDone(result);
    }
}
