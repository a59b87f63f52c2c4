/*
 * Saves edited track data in the background: for each track it writes the track as JSON, reads
 * that track's stored GPS points and rebuilds its KML file from both. The listener then receives
 * true if every track finished, or false once an IOException stopped the run.
 */
package red.lilu.app.locus;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

import red.lilu.app.locus.tool.Promise;

public class TrackUpdateTask extends AsyncTask<TrackData, Void, Boolean> {
    private File documentsDir;
    private Listener listener;

    public TrackUpdateTask(Listener listener, File documentsDir) {
        this.listener = listener;
        this.documentsDir = documentsDir;
    }

    @Override
    protected Boolean doInBackground(TrackData... inputs) {
        try {
            for (TrackData input : inputs) {
                Gson gson = new Gson();
                // The JSON is written before the GPS file is read, so a failed read still leaves
                // the new track data saved.
                FileUtils.writeStringToFile(Promise.trackFile(documentsDir, input.uuid), gson.toJson(input), "UTF-8");

                String json = FileUtils.readFileToString(Promise.trackGpsFile(documentsDir, input.uuid), "UTF-8");
                // The TypeToken keeps the generic element type, so Gson builds GpsData objects
                // rather than generic maps.
                ArrayList<GpsData> pathLine = gson.fromJson(json, new TypeToken<ArrayList<GpsData>>() {
                }.getType());
                Promise.googleKml(Promise.trackKmlFile(documentsDir, input.uuid), input, pathLine);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean isDone) {
        // AsyncTask runs this on the main thread, so the listener may update the UI.
        listener.onDone(isDone);
    }

    public static interface Listener {
        void onDone(Boolean isDone);
    }
}
