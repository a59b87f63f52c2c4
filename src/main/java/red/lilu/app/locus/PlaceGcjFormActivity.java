/*
 * Converts a longitude and latitude typed in the GCJ-02 system into WGS84 and returns them to the
 * calling activity. Confirm parses both fields and rejects values beyond ±180 and ±90. It then
 * converts them with ChinaCoordinateTransformUtil and finishes with RESULT_OK and "longitude" and
 * "latitude" extras; cancel finishes without a result.
 */
package red.lilu.app.locus;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;

import red.lilu.app.locus.tool.ChinaCoordinateTransformUtil;

/*
火星坐标系
 */
public class PlaceGcjFormActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_gcj_form);

        final TextInputEditText text_longitude = findViewById(R.id.text_longitude);
        final TextInputEditText text_latitude = findViewById(R.id.text_latitude);
        Button button_confirm = findViewById(R.id.button_confirm);
        Button button_cancel = findViewById(R.id.button_cancel);

        button_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any failure, including a blank or non-numeric field throwing
                // NumberFormatException, shows the same toast and keeps the form open.
                try {
                    Double longitude = Double.valueOf(text_longitude.getText().toString());
                    Double latitude = Double.valueOf(text_latitude.getText().toString());

                    // For example, longitude 200 is refused here, while exactly 180 or -90 passes.
                    if (Math.abs(longitude) > 180 || Math.abs(latitude) > 90) {
                        Toast.makeText(getApplicationContext(), R.string.tip_input_required, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The returned array is read as longitude at index 0 and latitude at index 1.
                    double[] wgs = ChinaCoordinateTransformUtil.gcj02ToWgs84(longitude, latitude);
                    Intent temp = new Intent();
                    temp.putExtra("longitude", wgs[0]);
                    temp.putExtra("latitude", wgs[1]);
                    setResult(RESULT_OK, temp);
                    finish();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), R.string.tip_input_required, Toast.LENGTH_LONG).show();
                }
            }
        });

        button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
