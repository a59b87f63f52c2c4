/*
 * Downloads one URL in the background and writes the response body to a file in dir. The listener
 * gets that file, or null, on the main thread. A non-success status and any exception both give
 * null.
 */
package red.lilu.app.locus;

import android.os.AsyncTask;

import java.io.File;

import javax.annotation.Nullable;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;

/**
 * Downloads url into dir/fileName; hands back the file, or null when the download fails.
 */
public class DownloadTask extends AsyncTask<Void, Void, File> {
    private Listener listener;
    private File dir;
    private String url;
    private String fileName;

    public interface Listener {
        void onDone(@Nullable File file);
    }

    public DownloadTask(Listener listener, File dir, String url, String fileName) {
        this.listener = listener;
        this.dir = dir;
        this.url = url;
        this.fileName = fileName;
    }

    @Override
    protected File doInBackground(Void... voids) {
        Request request = new Request.Builder().url(url).build();
        // try-with-resources closes the response, and with it its body, on every path.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // Statuses outside 200 to 299 count as failure, so no file is written for them.
            if (!response.isSuccessful()) {
                return null;
            }
            File file = new File(dir, fileName);
            // Commons IO creates missing parent folders, overwrites an existing file of the same
            // name, and closes the input stream.
            FileUtils.copyInputStreamToFile(response.body().byteStream(), file);
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, such as a network or disk error, gives null.
            return null;
        }
    }

    @Override
    protected void onPostExecute(File file) {
        listener.onDone(file);
    }
}
