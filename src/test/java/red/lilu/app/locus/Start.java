package red.lilu.app.locus;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import stub.StubServers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host, run by `mvn test -Dtest=Start`: Robolectric launches MainActivity with
 * the stand-in servers of stubs/ running, grants location and microphone as a user answers the
 * request, and saves the main screen as target/start/main.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Ports are freed in finally even when launch or drawing throws.
     */
    @Test
    public void start() throws Exception {
        StubServers servers = StubServers.start(new File("stubs/update"));
        try {
            MainActivity activity = Robo.launch(PackageManager.PERMISSION_GRANTED);
            View root = activity.getWindow().getDecorView();
            // The decor view is laid out once launch returns; Bitmap.createBitmap throws on a zero
            // width or height, so the size is read only after setup.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            // Drawing the map asks the stand-in tile server for its tiles; draw again while they come.
            for (int i = 0; i < 20; i++) {
                root.draw(new Canvas(bitmap));
                // Idling runs the main-thread work posted since the last draw, such as tiles that
                // have arrived; the sleep gives the server threads time to answer.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(200);
            }
            root.draw(new Canvas(bitmap));
            File png = new File("target/start/main.png");
            // FileOutputStream fails when target/start does not exist yet.
            png.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Main screen saved as " + png.getAbsolutePath());
        } finally {
            servers.shutdown();
        }
    }
}
