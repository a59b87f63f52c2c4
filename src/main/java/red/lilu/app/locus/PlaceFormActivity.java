/*
 * Collects a place's coordinates, name, description and tags, and saves them as a point together
 * with its tags. onCreate reads the launching Intent: an "id" extra means an existing point is
 * edited, otherwise the longitude and latitude extras seed a new one. It then queries tags in the
 * background and builds the form in initUi only once that query answers. Coordinates can be typed,
 * copied from the passed center, or filled from the DMS and GCJ sub-forms through
 * onActivityResult. Confirm validates the fields, inserts the point and saves its tags under the
 * returned id, and done() then reports RESULT_OK and closes.
 */
package red.lilu.app.locus;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import mil.nga.sf.Point;

import red.lilu.app.locus.db.Db;
import red.lilu.app.locus.db.GpPoint;
import red.lilu.app.locus.db.GpPointInsertTask;
import red.lilu.app.locus.db.TagQueryTask;
import red.lilu.app.locus.db.TagSaveTask;

/*
经纬度为WGS84格式
 */
public class PlaceFormActivity extends AppCompatActivity {
    /**
     * Request codes tell the two coordinate sub-forms' results apart in onActivityResult; they
     * only need to differ from each other.
     */
    private static final int REQUEST_CODE_DMS = 1;
    private static final int REQUEST_CODE_GCJ = 2;
    private static final String T = "调试";

    private Db db;
    private TextInputEditText text_longitude;
    private TextInputEditText text_latitude;
    private TextInputEditText text_name;
    private TextInputEditText text_description;
    private ChipGroup chip_group_tag;
    private EditText text_tag;
    private Button button_center;
    private Button button_dms;
    private Button button_gcj;
    private Button button_confirm;
    private Button button_cancel;

    /**
     * Coordinates passed in by the caller: the center offered for a new point, or the stored
     * position of the point being edited; 0 when the extra is absent.
     */
    private double longitude;
    private double latitude;
    /**
     * Non-null only when the Intent carried "id", which switches the form into edit mode and makes
     * the insert carry that id.
     */
    private Long id;
    private String name;
    private String description;

    // 选择的标签列表
    private List<String> tagCheckedList;

    /**
     * Runs from the tag query callback, so none of the buttons react until that query has
     * finished. The result's all list gives one checkable chip per tag, and its my list (which may
     * be null) gives the tags to start checked.
     */
    private void initUi(TagQueryTask.Result result) {
        // 取消按钮事件
        button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        text_name.setText(name);
        text_description.setText(description);
        // 编辑点隐藏中心按钮，直接填入原有经纬度
        if (id != null) {
            button_center.setVisibility(View.GONE);

            text_longitude.setText(String.valueOf(longitude));
            text_latitude.setText(String.valueOf(latitude));
            text_name.requestFocus();
        } else {
            // For a new point the fields start empty, and this button copies the passed
            // coordinates into them on demand.
            button_center.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    text_longitude.setText(String.valueOf(longitude));
                    text_latitude.setText(String.valueOf(latitude));
                    text_name.requestFocus();
                }
            });
        }

        // 初始化默认选中
        tagCheckedList = new ArrayList<>();
        if (result.my != null) {
            // The query's own list is used and is then changed in place by the chip listeners
            // below.
            tagCheckedList = result.my;
        }

        for (String it: result.all) {
            Chip chip = new Chip(chip_group_tag.getContext());
            chip.setText(it);
            chip.setCheckable(true);
            chip_group_tag.addView(chip);

            if (tagCheckedList.contains(it)) {
                chip.setChecked(true);
            }

            // Adding on check and removing on uncheck keeps tagCheckedList matching the chips that
            // are currently checked.
            chip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.d(T, buttonView.getText() + ":" + isChecked);
                    if (isChecked) {
                        tagCheckedList.add(buttonView.getText().toString());
                    } else {
                        tagCheckedList.remove(buttonView.getText().toString());
                    }
                }
            });
        }

        // Each sub-form returns "longitude" and "latitude" extras, which onActivityResult writes
        // into the fields.
        button_dms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), PlaceDmsFormActivity.class);
                startActivityForResult(intent, REQUEST_CODE_DMS);
            }
        });

        button_gcj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), PlaceGcjFormActivity.class);
                startActivityForResult(intent, REQUEST_CODE_GCJ);
            }
        });

        button_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three required fields are checked before returning, so every empty one gets
                // its error mark on the same tap.
                boolean hasError = false;
                if (text_longitude.getText().length() == 0) {
                    text_longitude.setError(getString(R.string.tip_input_required));
                    hasError = true;
                }

                if (text_latitude.getText().length() == 0) {
                    text_latitude.setError(getString(R.string.tip_input_required));
                    hasError = true;
                }

                if (text_name.getText().length() == 0) {
                    text_name.setError(getString(R.string.tip_input_required));
                    hasError = true;
                }

                if (hasError) {
                    return;
                }

                // Copies the checked list so that typed tags join only this save and never enter
                // the chip state.
                List<String> tagTempList = Lists.newArrayList(tagCheckedList);
                if (text_tag.getText().length() > 0) {
                    String s = text_tag.getText().toString();
                    // Typed text is split on single spaces, e.g. "park lake" adds "park" and
                    // "lake"; two spaces in a row yield an empty entry, and a tag that is already
                    // checked can appear twice.
                    List<String> splitList = Lists.newArrayList(s.split(" "));
                    tagTempList.addAll(splitList);
                }
                Log.d(T, "选择标签数量:" + tagTempList.size());

                // Text that is not a number, such as "-" or ".", is refused like an empty field.
                Point point;
                try {
                    point = new Point(Double.valueOf(text_longitude.getText().toString()), Double.valueOf(text_latitude.getText().toString()));
                } catch (NumberFormatException e) {
                    Toast.makeText(getApplicationContext(), R.string.tip_input_required, Toast.LENGTH_LONG).show();
                    return;
                }
                String nameStr = text_name.getText().toString();
                String descriptionStr = text_description.getText().toString();
                // The point is built with longitude first and latitude second, and is stamped with
                // the current time in milliseconds.
                GpPoint gpPoint = new GpPoint(point, nameStr, descriptionStr, System.currentTimeMillis(), 0, 0, 0, 0, -1);
                // Carries the edited point's id into the insert; for a new point the id stays as
                // the constructor set it.
                if (id != null) {
                    gpPoint.id = id;
                }
                // Insert and tag save run one after the other: tags are saved against the first id
                // the insert reports, and done() is reached only after both tasks call back.
                new GpPointInsertTask(new GpPointInsertTask.Listener() {
                    @Override
                    public void onDone(List<Long> ids) {
                        // 标签保存
                        new TagSaveTask(new TagSaveTask.Listener() {
                            @Override
                            public void onDone() {
                                done();
                            }
                        }, db, ids.get(0), tagTempList).execute();
                    }
                }, db).execute(gpPoint);
            }
        });
    }

    // 保存完成
    private void done() {
        // Reached only from the tag save callback, so RESULT_OK tells the caller that the point
        // and its tags have been written.
        Toast.makeText(getApplicationContext(), R.string.tip_save_done, Toast.LENGTH_SHORT).show();

        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result without RESULT_OK or without data, such as a cancelled sub-form, leaves the
        // fields unchanged; a missing extra fills in 0.
        if (requestCode == REQUEST_CODE_DMS && resultCode == RESULT_OK && data != null) {
            double tempLongitude = data.getDoubleExtra("longitude", 0);
            double tempLatitude = data.getDoubleExtra("latitude", 0);
            text_longitude.setText(String.valueOf(tempLongitude));
            text_latitude.setText(String.valueOf(tempLatitude));
            text_name.requestFocus();
        }

        // The GCJ form has already converted its input to WGS84, so its values go into the fields
        // as they are.
        if (requestCode == REQUEST_CODE_GCJ && resultCode == RESULT_OK && data != null) {
            double tempLongitude = data.getDoubleExtra("longitude", 0);
            double tempLatitude = data.getDoubleExtra("latitude", 0);
            text_longitude.setText(String.valueOf(tempLongitude));
            text_latitude.setText(String.valueOf(tempLatitude));
            text_name.requestFocus();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_form);

        Intent intent = getIntent();
        /*
        编辑点传递ID
        新增点传递经纬度
         */
        id = null;
        // Defaults of 0 and empty strings keep the form usable when an extra is missing; the name
        // and description extras replace them only when present.
        longitude = intent.getDoubleExtra("longitude", 0);
        latitude = intent.getDoubleExtra("latitude", 0);
        name = "";
        description = "";
        if (intent.hasExtra("id")) {
            id = intent.getLongExtra("id", -1);
        }
        if (intent.hasExtra("name")) {
            name = intent.getStringExtra("name");
        }
        if (intent.hasExtra("description")) {
            description = intent.getStringExtra("description");
        }

        text_longitude = findViewById(R.id.text_longitude);
        text_latitude = findViewById(R.id.text_latitude);
        text_name = findViewById(R.id.text_name);
        text_description = findViewById(R.id.text_description);
        chip_group_tag = findViewById(R.id.chip_group_tag);
        text_tag = findViewById(R.id.text_tag);
        button_center = findViewById(R.id.button_center);
        button_dms = findViewById(R.id.button_dms);
        button_gcj = findViewById(R.id.button_gcj);
        button_confirm = findViewById(R.id.button_confirm);
        button_cancel = findViewById(R.id.button_cancel);

        db = Db.getDb(getApplicationContext());
        // ui初始化
        new TagQueryTask(new TagQueryTask.Listener() {
            @Override
            public void onDone(TagQueryTask.Result result) {
                initUi(result);
            }
        }, db, id, null).execute();
    }
}
