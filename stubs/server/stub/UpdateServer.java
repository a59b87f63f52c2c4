// Stand-in for the update server https://updates.example: serves the files of a local folder
// (app/locus/version.json, the page and the APK it names) by their URL path.
package stub;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class UpdateServer extends Dispatcher {
    private final File folder;

    public UpdateServer(File folder) {
        this.folder = folder;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        // HEAD gets 405 too, though HTTP servers must answer HEAD like GET without a body.
        if (!"GET".equals(request.getMethod())) {
            return new MockResponse().setResponseCode(405);
        }
        File file = new File(folder, path);
        if (path.contains("..") || !file.isFile()) {
            return new MockResponse().setResponseCode(404).setBody("not found");
        }
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            return new MockResponse()
                    .setResponseCode(200)
                    .setHeader("Content-Type", contentType(file.getName()))
                    .setBody(new Buffer().write(bytes));
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".json")) return "application/json; charset=utf-8";
        if (name.endsWith(".html") || name.endsWith(".htm")) return "text/html; charset=utf-8";
        if (name.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }
}
