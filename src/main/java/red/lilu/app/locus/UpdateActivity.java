/*
 * Shows an update page in a web view together with the installed version name. Tapping the update
 * button downloads the APK named by the "apk" extra into the external cache and hands it to the
 * system package installer. While a download runs, the progress bar shows and the button is
 * disabled; a failed download restores both and shows a toast.
 */
package red.lilu.app.locus;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;

public class UpdateActivity extends AppCompatActivity {

    private static final String T = "调试";
    private ProgressBar progress_in;
    private Button button_update;

    private void installApk(File file) {
        Log.i(T, "APK路径:" + file.getAbsolutePath());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = FileProvider.getUriForFile(getApplicationContext(), "red.lilu.app.locus.provider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        Log.i(T, "APK URI:" + uri.toString());
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(intent);
    }

    private void download(String url) {
        progress_in.setVisibility(View.VISIBLE);
        button_update.setEnabled(false);
        new DownloadTask(new DownloadTask.Listener() {
            @Override
            public void onDone(File file) {
                // On success the progress bar stays visible and the button stays disabled, because
                // the installer takes over.
                if (file != null) {
                    installApk(file);
                } else {
                    progress_in.setVisibility(View.GONE);
                    button_update.setEnabled(true);
                    Toast.makeText(getApplicationContext(), "怎么下载不了！", Toast.LENGTH_LONG).show();
                }
            }
        }, getExternalCacheDir(), url, "update.apk").execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        // 获取
        final String apk = getIntent().getStringExtra("apk");
        String url = getIntent().getStringExtra("url");
        Log.i(T, apk);
        Log.i(T, url);

        // 变量
        WebView web = findViewById(R.id.web);
        progress_in = findViewById(R.id.progress_in);
        button_update = findViewById(R.id.button_update);

        // 加载网页
        web.loadUrl(url);

        // 更新按钮
        button_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                download(apk);
            }
        });

        // 显示当前版本
        String versionName;
        // If the app's own package cannot be found, a placeholder is shown instead of a version
        // name.
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(T, "无法获取版本");
            versionName = "...";
        }
        final TextView text_version = findViewById(R.id.text_version);
        text_version.setText(String.format("当前版本：%s", versionName));
    }
}
