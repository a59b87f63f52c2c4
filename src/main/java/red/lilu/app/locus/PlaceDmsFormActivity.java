/*
 * Lets the user type a position in degrees, minutes and seconds, with radio buttons for the
 * hemisphere. On confirm it turns the input into signed decimal degrees and returns them as
 * longitude and latitude extras with RESULT_OK. The radio handlers only set two flags, and those
 * flags are read when confirm is pressed. Input that cannot be parsed or is out of range shows a
 * toast and leaves the form open.
 */
package red.lilu.app.locus;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class PlaceDmsFormActivity extends AppCompatActivity {
    /**
     * The hemisphere starts as east and north until a radio handler changes it.
     */
    private boolean isWest = false;
    private boolean isNorth = true;

    /**
     * Receives the clicked longitude RadioButton. The flag changes only for a button that is now
     * checked, so isWest is true exactly when lonWest was the last one checked.
     */
    public void onLonRadioClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch (view.getId()) {
            case R.id.lonEast:
                if (checked)
                    isWest = false;
                break;
            case R.id.lonWest:
                if (checked)
                    isWest = true;
                break;
        }
    }

    /**
     * Same scheme for latitude: isNorth follows whichever of latNorth and latSouth was last
     * checked.
     */
    public void onLatRadioClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch (view.getId()) {
            case R.id.latNorth:
                if (checked)
                    isNorth = true;
                break;
            case R.id.latSouth:
                if (checked)
                    isNorth = false;
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_dms_form);

        final EditText text_longitude_d = findViewById(R.id.text_lon_d);
        final EditText text_longitude_m = findViewById(R.id.text_lon_m);
        final EditText text_longitude_s = findViewById(R.id.text_lon_s);
        final EditText text_latitude_d = findViewById(R.id.text_lat_d);
        final EditText text_latitude_m = findViewById(R.id.text_lat_m);
        final EditText text_latitude_s = findViewById(R.id.text_lat_s);

        Button button_confirm = findViewById(R.id.button_confirm);
        Button button_cancel = findViewById(R.id.button_cancel);

        button_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Integer.valueOf throws NumberFormatException for an empty, non-numeric or
                    // out-of-int-range field, and the catch below turns that into the same toast
                    // as a range failure.
                    Integer lon_d = Integer.valueOf(text_longitude_d.getText().toString());
                    Integer lon_m = Integer.valueOf(text_longitude_m.getText().toString());
                    Integer lon_s = Integer.valueOf(text_longitude_s.getText().toString());
                    Integer lat_d = Integer.valueOf(text_latitude_d.getText().toString());
                    Integer lat_m = Integer.valueOf(text_latitude_m.getText().toString());
                    Integer lat_s = Integer.valueOf(text_latitude_s.getText().toString());
                    // Minutes and seconds run to 59, and the angle to 180° of longitude and 90° of
                    // latitude.
                    if (lon_d > 180 || lat_d > 90 || lon_m > 59 || lon_s > 59 || lat_m > 59 || lat_s > 59
                            || (lon_d == 180 && lon_m + lon_s > 0) || (lat_d == 90 && lat_m + lat_s > 0)) {
                        // At the limit the value must be exact: 180° 0′ 1″ is rejected because
                        // lon_m + lon_s is 1.
                        Toast.makeText(getApplicationContext(), R.string.tip_input_required, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Minutes and seconds are converted to seconds and divided by 3600: 116° 23′
                    // 29″ gives 116 + (23 × 60 + 29) / 3600 = 116 + 1409/3600 ≈ 116.391389.
                    double longitude = lon_d + (lon_m * 60.0 + lon_s) / 3600.0;
                    // The hemisphere only sets the sign, so the same input west of Greenwich
                    // becomes about −116.391389.
                    if (isWest) {
                        longitude = -longitude;
                    }
                    double latitude = lat_d + (lat_m * 60.0 + lat_s) / 3600.0;
                    if (!isNorth) {
                        latitude = -latitude;
                    }
                    Log.i("转换结果", longitude + "," + latitude);
                    // 创建返回数据的 intent
                    Intent intent = new Intent();
                    // Both values go back as double extras.
                    intent.putExtra("longitude", longitude);
                    intent.putExtra("latitude", latitude);
                    //设置返回数据
                    setResult(RESULT_OK, intent);
                    //关闭Activity
                    finish();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), R.string.tip_input_required, Toast.LENGTH_LONG).show();
                }
            }
        });
        // Closing without setResult leaves the result at RESULT_CANCELED, so the caller gets no
        // coordinates.
        button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //关闭Activity
                finish();
            }
        });
    }
}
