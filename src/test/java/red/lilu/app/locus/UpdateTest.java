/*
 * Robolectric tests of the update check, with StubServers serving files from a temporary folder.
 * version() writes the version.json the app fetches, naming a versionCode, an apk URL and a page
 * URL. After a launch, updateIntent() drains the started activities until it finds UpdateActivity,
 * and each test then drives that screen. The tests cover a newer version that is downloaded and
 * installed, an equal version that starts nothing, and a missing apk that makes the download fail.
 */
package red.lilu.app.locus;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stub.StubServers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StubServers servers;
    /**
     * The bytes begin with the ZIP local-header signature, as an APK is a ZIP; the test compares
     * them with the downloaded file byte for byte.
     */
    private final byte[] apk = {'P', 'K', 3, 4, 1, 2, 3};

    @Before
    public void setUp() {
        // Each test gets new servers rooted in its own temporary folder, so the files one test
        // writes are never served to another.
        servers = StubServers.start(folder.getRoot());
    }

    @After
    public void tearDown() {
        servers.shutdown();
    }

    private void version(int versionCode) throws Exception {
        // The stub servers answer these URLs from files below the folder: the first test shows
        // that an apk written to app/locus/locus.apk is what the apk URL delivers.
        FileUtils.writeStringToFile(new File(folder.getRoot(), "app/locus/version.json"),
                "{\"versionCode\":" + versionCode + ",\"apk\":\"https://updates.example/app/locus/locus.apk\","
                        + "\"url\":\"https://updates.example/app/locus/index.html\"}", "UTF-8");
    }

    private Intent updateIntent(ShadowApplication application) throws Exception {
        // The one-element array carries the match out of the lambda, which can only capture
        // effectively final locals.
        final Intent[] found = new Intent[1];
        Robo.until(() -> {
            // Each try drains the whole queue, because getNextStartedActivity removes what it
            // returns. Implicit intents have no component and are skipped, and the last
            // UpdateActivity start found wins.
            for (Intent intent = application.getNextStartedActivity(); intent != null; intent = application.getNextStartedActivity()) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(UpdateActivity.class.getName())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void newerVersionOpensPageDownloadsAndInstalls() throws Exception {
        // A versionCode of 2 leads to UpdateActivity, while 1 does not, as the next test checks.
        version(2);
        FileUtils.writeByteArrayToFile(new File(folder.getRoot(), "app/locus/locus.apk"), apk);
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        Robo.launch(PackageManager.PERMISSION_GRANTED);

        Intent intent = updateIntent(application);
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.web);
        assertEquals("https://updates.example/app/locus/index.html", shadowOf(web).getLastLoadedUrl());

        activity.findViewById(R.id.button_update).performClick();
        // peekNextStartedActivity leaves the intent queued, so the next call returns the same
        // install intent.
        Robo.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The apk is handed to the installer as a content URI under the app's provider authority,
        // not as a file path.
        assertEquals("red.lilu.app.locus.provider", install.getData().getAuthority());
        // The download is saved as update.apk in the external cache and must equal the served
        // bytes exactly.
        assertArrayEquals(apk, FileUtils.readFileToByteArray(new File(activity.getExternalCacheDir(), "update.apk")));
    }

    @Test
    public void sameVersionOpensNothing() throws Exception {
        version(1);
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        Robo.launch(PackageManager.PERMISSION_GRANTED);
        Robo.until(() -> servers.https.getRequestCount() > 0);
        long answered = System.currentTimeMillis() + 1000;
        // After the first request reaches the HTTPS stub, the test allows one more second of wall
        // time so that an update start, if any, has been recorded before the queue is checked.
        Robo.until(() -> System.currentTimeMillis() > answered);
        for (Intent intent = application.getNextStartedActivity(); intent != null; intent = application.getNextStartedActivity()) {
            assertNotEquals(UpdateActivity.class.getName(), intent.getComponent() == null ? null : intent.getComponent().getClassName());
        }
    }

    @Test
    public void failedDownloadToasts() throws Exception {
        // No apk file is written this time, so the download has nothing to fetch and fails.
        version(2);
        Robo.launch(PackageManager.PERMISSION_GRANTED);
        Intent intent = updateIntent(shadowOf(RuntimeEnvironment.getApplication()));
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();

        activity.findViewById(R.id.button_update).performClick();
        Robo.until(() -> "怎么下载不了！".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure toast, the update button is enabled again, so it can be tapped once
        // more.
        assertEquals(true, activity.findViewById(R.id.button_update).isEnabled());
    }
}
