/*
 * Writes one track to a KML file in the given cache directory on a background thread. It then
 * passes the file to the listener on the UI thread, or null if writing threw an IOException.
 */
package red.lilu.app.locus;

import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;

import red.lilu.app.locus.db.GpLine;
import red.lilu.app.locus.tool.Promise;

public class TrackKmlTask extends AsyncTask<Void, Void, File> {
    private Listener listener;
    private File cacheDir;
    private GpLine line;

    public interface Listener {
        void onDone(File file);
    }

    public TrackKmlTask(Listener listener, File cacheDir, GpLine line) {
        this.listener = listener;
        this.cacheDir = cacheDir;
        this.line = line;
    }

    @Override
    protected File doInBackground(Void... voids) {
        try {
            // The track name sits inside brackets in the file name, so the same track name always
            // maps to the same path.
            File file = new File(cacheDir, "里路越野轨迹[" + line.name + "].kml");
            Promise.googleKml(file, line);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(File file) {
        listener.onDone(file);
    }
}
