/*
 * Shows the installed version on the about screen, read from the package manager when the screen
 * is created, with a placeholder when the lookup fails.
 */
package red.lilu.app.locus;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the app's name and its version.
 */
public class AboutActivity extends AppCompatActivity {
    private static final String T = "调试";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // 显示当前版本
        String versionName;
        try {
            // The lookup is for this app's own package, so the catch below is only a fallback;
            // flags 0 asks for no extra package details.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(T, "无法获取版本");
            // The placeholder keeps the label from ever showing null.
            versionName = "...";
        }
        TextView text_version = findViewById(R.id.text_version);
        text_version.setText(String.format("版本：%s", versionName));
    }
}
