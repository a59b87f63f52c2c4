/*
 * Dialog-style editor that fills a name field and a description field from the launching intent.
 * On save it returns the id and the edited text with RESULT_OK, and cancel finishes with no
 * result.
 */
package red.lilu.app.locus;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

public class TrackFormEditActivity extends AppCompatActivity {
    private TextInputEditText name;
    private TextInputEditText description;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_form_edit);
        // Touching outside the window does not close it, so edits are dropped only through cancel
        // or back.
        setFinishOnTouchOutside(false);

        name = findViewById(R.id.name);
        description = findViewById(R.id.description);
        final MaterialButton save = findViewById(R.id.save);
        final MaterialButton cancel = findViewById(R.id.cancel);

        // The id is passed back unchanged so the caller knows which track to update.
        final Long id = getIntent().getLongExtra("id", -1);
        String name = getIntent().getStringExtra("name");
        this.name.setText(name);
        String des = getIntent().getStringExtra("description");
        // This literal is the default description TrackSaveTask gives new tracks, so it is shown
        // as an empty field instead of as text to edit.
        if (des.equals("及时修改名称和描述")) {
            des = "";
        }
        description.setText(des);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 过滤
                final String name = TrackFormEditActivity.this.name.getText().toString().replaceAll("[\\*\\/\\\"\\:\\?\\|\\<\\>\\\\]", "");
                Intent intent = new Intent();
                intent.putExtra("id", id);
                intent.putExtra("name", name);
                intent.putExtra("description", description.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
