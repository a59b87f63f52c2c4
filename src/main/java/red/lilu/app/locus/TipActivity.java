/*
 * Shows a notice whose text is HTML from a string resource, and records through its button that
 * the notice need not be shown again.
 */
package red.lilu.app.locus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class TipActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tip);

        SharedPreferences preferences = getSharedPreferences(getString(R.string.preference_file), Context.MODE_PRIVATE);

        TextView content = findViewById(R.id.content);
        content.setText(Html.fromHtml(getString(R.string.notice_content)));

        Button button = findViewById(R.id.button);
        // Only this button writes the preference; leaving by Back closes the screen and leaves the
        // stored value as it was.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 不再显示
                preferences.edit().putBoolean(getString(R.string.preference_key_is_show_privacy_policy), false).apply();
                finish();
            }
        });
    }
}
