/*
 * Fetches a JSON description of the latest release with OkHttp in the background and parses it
 * with Gson into Info. The result goes to the listener on the UI thread, and any failure in the
 * request or the parsing yields null.
 */
package red.lilu.app.locus;

import android.os.AsyncTask;

import com.google.gson.Gson;

import javax.annotation.Nullable;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class UpdateGetInfoTask extends AsyncTask<Void, Void, UpdateGetInfoTask.Info> {
    private Listener listener;

    public interface Listener {
        void onDone(@Nullable Info info);
    }

    public UpdateGetInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Info doInBackground(Void... voids) {
        try {
            // 请求
            Request request = new Request.Builder()
                    .url("https://updates.example/app/locus/version.json")
                    .build();
            OkHttpClient client = new OkHttpClient();
            // A blocking call that reads the whole response body into a string; this is allowed
            // because doInBackground runs off the UI thread.
            String response = client.newCall(request).execute().body().string();
            // 解析
            return new Gson().fromJson(response, Info.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Info info) {
        listener.onDone(info);
    }

    /**
     * Gson fills these public fields from JSON keys of the same names, and keys that are absent
     * leave the fields at their default values.
     */
    public class Info {
        public long versionCode;
        public String apk;
        public String url;
    }
}
