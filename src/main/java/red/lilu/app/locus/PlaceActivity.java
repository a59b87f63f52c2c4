/*
 * Lists saved places from the database, with tag chips for filtering, a per-row visibility toggle,
 * and per-row selection that drives an action bar for delete, select all and share. updateList is
 * the single refresh path: it runs GpPointPlaceQueryTask with the current tag-filter ids and hands
 * the result to the adapter's refresh. Checking a chip runs TagQueryTask to turn the checked tags
 * into point ids and then calls updateList. Sharing asks for a file name in a dialog, exports the
 * selected points with ExportTask, and sends the file through a share chooser. Tapping a row
 * returns that place's coordinates to the caller and closes the screen.
 */
package red.lilu.app.locus;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import red.lilu.app.locus.db.Db;
import red.lilu.app.locus.db.ExportTask;
import red.lilu.app.locus.db.GpPoint;
import red.lilu.app.locus.db.GpPointDeleteTask;
import red.lilu.app.locus.db.GpPointPlaceQueryTask;
import red.lilu.app.locus.db.ImportTask;
import red.lilu.app.locus.db.TagQueryTask;

/**
 * The four static collections live as long as the process rather than the activity, so hidden ids,
 * the selection, the tag filter and the checked tags carry over when the screen is reopened;
 * hideIdSet is also saved to preferences in onPause.
 */
public class PlaceActivity extends AppCompatActivity implements DialogFragmentUserName.Listener {
    private static final String T = "调试";

    /**
     * Request code for PlaceFormActivity, which is opened from a row's edit icon; a RESULT_OK
     * reply reloads the list.
     */
    private static final int REQUEST_CODE_EDIT = 1;
    /**
     * Request code whose RESULT_OK reply carries a file Uri, which onActivityResult imports into
     * the database.
     */
    private static final int REQUEST_CODE_IMPORT = 2;

    /**
     * 被隐藏的轨迹ID集合
     */
    private static Set<Long> hideIdSet = new HashSet<>();
    /**
     * 被选中的ID
     */
    private static HashSet<Long> checkedIdSet = new HashSet<>();
    /**
     * 过滤轨迹ID集合
     */
    private static List<Long> filterIdInList = new ArrayList<>();
    /**
     * 被选择的标签列表
     */
    private static ArrayList<String> tagCheckedList = new ArrayList<>();

    private RecyclerView recyclerView;
    private RecyclerViewAdapter adapter;
    private Db db;
    private SharedPreferences preferences;
    /**
     * Non-null while the selection action bar is showing; updateActionMode checks for null to
     * decide whether to start one, and onSupportActionModeFinished resets it.
     */
    private ActionMode actionMode;
    private ChipGroup chip_group_tag;

    /**
     * The file is first run through the media scanner so a content Uri exists for it; only in the
     * scan callback is the ACTION_SEND chooser opened, and it is granted read permission on that
     * Uri.
     */
    private void shareFile(String pathname) {
        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{pathname}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, uri);//设置分享内容的uri
                intent.setType("application/octet-stream");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intent, getString(R.string.action_share)));
            }
        });
    }

    /**
     * Starts the action mode when none is open. Otherwise it closes the open mode once the
     * selection is empty, so the bar tracks whether any row is checked.
     */
    private void updateActionMode() {
        if (actionMode == null) {
            actionMode = startSupportActionMode(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    getMenuInflater().inflate(R.menu.list_action, menu);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Returning false tells the framework the menu was not changed.
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {

                    if (menuItem.getItemId() == R.id.action_delete) {
                        // Ending the mode clears the selection, so the delete keeps its own copy.
                        final HashSet<Long> deleteIdSet = new HashSet<>(checkedIdSet);
                        Snackbar.make(recyclerView, R.string.delete_confirm, Snackbar.LENGTH_SHORT).setAction(R.string.action_delete, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Runs only when the Snackbar's delete action is tapped. Removing
                                // the deleted ids from hideIdSet keeps them out of the saved
                                // hidden list, and ending the mode clears the selection and
                                // reloads the list.
                                new GpPointDeleteTask(new GpPointDeleteTask.Listener() {
                                    @Override
                                    public void onDone(Boolean done) {
                                        //从隐藏集合中移除已删除的ID
                                        hideIdSet.removeAll(deleteIdSet);
                                        //结束(完成)当前会话
                                        mode.finish();
                                    }
                                }, db, deleteIdSet).execute();
                            }
                        }).show();
                        // The delete item counts as handled as soon as the Snackbar shows; the
                        // deletion itself waits for the Snackbar's button, and letting it time out
                        // deletes nothing.
                        return true;
                    } else if (menuItem.getItemId() == R.id.action_check_all) {
                        //清空选中
                        checkedIdSet.clear();
                        //设置全部选中
                        for (GpPoint gpPoint : adapter.list) {
                            checkedIdSet.add(gpPoint.id);
                        }
                        //更新列表
                        updateList();
                        // Select all only selects rows that are in the adapter now, which is the
                        // filtered list when tags are checked; the action mode stays open.
                        return true;
                    } else if (menuItem.getItemId() == R.id.action_share) {
                        // The file name typed into this dialog comes back through
                        // onDialogFragmentNameChange, which runs the export.
                        DialogFragmentUserName fragmentFileName = DialogFragmentUserName.newInstance("");
                        fragmentFileName.show(getSupportFragmentManager(), "file_name_dialog");
                    }
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {

                }
            });
        } else {
            // A mode is already open, so this call only has to close it once the last row is
            // unchecked.
            if (checkedIdSet.size() == 0) {
                actionMode.finish();
            }
        }
    }

    /**
     * A null id set is passed when no tag filter is active, so an empty filterIdInList means the
     * whole table is queried rather than nothing.
     */
    private void updateList() {
        //创建用于被查询数据ID值的集合，以便提升速度
        HashSet<Long> ids = null;
        if (!filterIdInList.isEmpty()) {
            ids = Sets.newHashSet(filterIdInList);
        }
        new GpPointPlaceQueryTask(new GpPointPlaceQueryTask.Listener() {
            @Override
            public void onDone(List<GpPoint> pointList) {
                adapter.refresh(pointList);
                // The empty list is still handed to the adapter first, so stale rows disappear
                // before the toast shows.
                if (pointList.size() == 0) {
                    Toast.makeText(getApplicationContext(), R.string.tip_no_track, Toast.LENGTH_SHORT).show();
                }
            }
        }, db, ids, false).execute();
    }

    /**
     * Builds one checkable chip for each tag in result.all. Each change to a chip re-runs the tag
     * query with every checked tag and then reloads the list.
     */
    private void initTagFilter(TagQueryTask.Result result) {
        //初始化过滤标签
        for (String tag : result.all) {
            Chip chip = new Chip(chip_group_tag.getContext());
            chip.setText(tag);
            chip.setCheckable(true);
            chip_group_tag.addView(chip);
            //测试是否恢复上次设置的值
            if (tagCheckedList.contains(tag)) {
                // The saved check is restored before the listener is attached, so restoring chips
                // does not start a tag query for each of them.
                chip.setChecked(true);
            }
            chip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    Log.d(T, compoundButton.getText() + ":" + isChecked);
                    if (isChecked) {
                        // Chips are matched by their text, so tagCheckedList holds tag names.
                        tagCheckedList.add(compoundButton.getText().toString());
                    } else {
                        tagCheckedList.remove(compoundButton.getText().toString());
                    }
                    //根据标签筛选坐标ID
                    new TagQueryTask(new TagQueryTask.Listener() {
                        @Override
                        public void onDone(TagQueryTask.Result result) {
                            // When the query returns no ids, whether because no tag is checked or
                            // none match, filterIdInList is empty and updateList shows every
                            // place. A non-empty filter clears the selection, because checked rows
                            // may no longer be listed.
                            filterIdInList = result.ids;
                            if (filterIdInList.size() > 0) {
                                //清空选中
                                checkedIdSet.clear();
                                if (actionMode != null) {
                                    // Finishing the mode also triggers
                                    // onSupportActionModeFinished, which clears the field and
                                    // reloads the list.
                                    actionMode.finish();
                                    actionMode = null;
                                }
                            }
                            updateList();
                        }
                    }, db, null, tagCheckedList).execute();
                }
            });
        }
    }

    @Override
    public void onDialogFragmentNameChange(String filename, String note) {
        //「正在生成文件」提示对话框
        final DialogFragmentWorking working = DialogFragmentWorking.newInstance("正在生成文件");
        // The user cannot dismiss this dialog; only the export callback closes it.
        working.setCancelable(false);
        working.show(getSupportFragmentManager(), "dialog_working");

        //创建并启动导出任务
        new ExportTask(new ExportTask.Listener() {
            @Override
            public void onDone(File file) {
                working.dismiss();
                // The selection is cleared, through the end of the action mode, only after the
                // export has reported back, because checkedIdSet itself is what the task was
                // given.
                actionMode.finish();
                if (file == null) {
                    Toast.makeText(getApplicationContext(), R.string.tip_failure, Toast.LENGTH_LONG).show();
                } else {
                    shareFile(file.getAbsolutePath());
                }
            }
        }, db, getExternalCacheDir(), Sets.newHashSet(), checkedIdSet, filename).execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //提交编辑地点表单
        if (requestCode == REQUEST_CODE_EDIT && resultCode == RESULT_OK) {
            updateList();
        }
        //导入DB文件
        if (requestCode == REQUEST_CODE_IMPORT && resultCode == RESULT_OK) {
            // The picked document's Uri comes in the result data; ImportTask reads it through the
            // content resolver and uses the external cache directory, and the list is reloaded
            // only on success.
            Uri uri = data.getData();
            new ImportTask(new ImportTask.Listener() {
                @Override
                public void onDone(Boolean done) {
                    if (!done) {
                        Toast.makeText(getApplicationContext(), R.string.tip_import_failure, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.tip_import_done, Toast.LENGTH_SHORT).show();
                        //更新列表数据
                        updateList();
                    }
                }
            }, db, getContentResolver(), getExternalCacheDir()).execute(uri);
        }
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
        super.onSupportActionModeFinished(mode);
        this.actionMode = null;
        //清空选中
        checkedIdSet.clear();
        //更新列表
        updateList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place);

        chip_group_tag = findViewById(R.id.chip_group_tag);
        recyclerView = findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), linearLayoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);

        // The adapter starts empty; updateList replaces its list when the query returns.
        adapter = new RecyclerViewAdapter(new ArrayList<GpPoint>());
        recyclerView.setAdapter(adapter);

        preferences = getSharedPreferences(getString(R.string.preference_file), MODE_PRIVATE);

        // Preferences can only store string sets, so hidden ids are kept as strings and parsed
        // back to Long here. They are added to the static set without clearing it first.
        for (String id : preferences.getStringSet(getString(R.string.preference_key_hide_place_id_array), new HashSet<String>() {
        })) {
            hideIdSet.add(Long.valueOf(id));
        }

        db = Db.getDb(getApplicationContext());

        //初始化过滤标签
        new TagQueryTask(new TagQueryTask.Listener() {
            @Override
            public void onDone(TagQueryTask.Result result) {
                // The chips are built only once the tag query returns.
                initTagFilter(result);
            }
        }, db, null, null).execute();
        //更新列表
        updateList();
    }

    @Override
    protected void onPause() {
        // The hidden ids are written on every pause, so visibility toggles are kept even if the
        // process ends afterwards.
        super.onPause();
        //保存数据库中隐藏的轨迹ID以便下次启动应用恢复

        HashSet<String> stringSet = new HashSet<String>();

        for (Long id : hideIdSet) {
            stringSet.add(String.valueOf(id));
        }

        // apply writes asynchronously, so pausing does not wait for disk I/O.
        preferences.edit().putStringSet(getString(R.string.preference_key_hide_place_id_array), stringSet).apply();
    }

    // 用于显示的RecyclerView的适配器
    class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {
        /**
         * Replaced as a whole by refresh, never changed item by item.
         */
        private List<GpPoint> list;

        RecyclerViewAdapter(List<GpPoint> list) {
            this.list = list;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.place_list_item, viewGroup, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            // Binds one place row. The icons follow hideIdSet and checkedIdSet, and the click
            // handlers update those sets, the action mode, or the activity result.
            final GpPoint point = list.get(position);
            holder.name.setText(point.name);
            holder.description.setText(point.description);
            //根据hideIdSet集合设置图标
            final boolean isDisplay = !hideIdSet.contains(point.id);
            // isDisplay and isChecked are captured when the row is bound. Each click flips the
            // captured state and then notifyItemChanged rebinds the row, so the next click sees
            // the new state.
            if (isDisplay) {
                holder.visible.setImageDrawable(getDrawable(R.drawable.ic_visibility));
            } else {
                holder.visible.setImageDrawable(getDrawable(R.drawable.ic_visibility_off));
            }
            //切换是否显示轨迹
            holder.visible.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isDisplay) {
                        hideIdSet.add(point.id);
                    } else {
                        hideIdSet.remove(point.id);
                    }
                    notifyItemChanged(position);
                }
            });

            //是否被选中
            final boolean isChecked = checkedIdSet.contains(point.id);
            //根据list设置图标
            if (isChecked) {
                holder.checked.setImageDrawable(getDrawable(R.drawable.ic_done));
            } else {
                holder.checked.setImageDrawable(getDrawable(R.drawable.ic_more_horiz));
            }
            //点击
            holder.checked.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //点击 选中功能按钮
                    if (!isChecked) {
                        checkedIdSet.add(point.id);
                    } else {
                        checkedIdSet.remove(point.id);
                    }
                    // The first checked row opens the action mode, and unchecking the last one
                    // closes it.
                    updateActionMode();
                    notifyItemChanged(position);
                }
            });

            holder.edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), PlaceFormActivity.class);
                    intent.putExtra("id", point.id);
                    // The geometry's X is passed as the longitude and its Y as the latitude.
                    intent.putExtra("longitude", point.geometry.getX());
                    intent.putExtra("latitude", point.geometry.getY());
                    intent.putExtra("name", point.name);
                    intent.putExtra("description", point.description);
                    startActivityForResult(intent, REQUEST_CODE_EDIT);
                }
            });

            holder.layout_main.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //点击后定位到当前坐标
                    if (!isDisplay) {
                        // A hidden place is first unhidden through the same click handler, so the
                        // place handed back is no longer in hideIdSet.
                        holder.visible.callOnClick();
                    }
                    Intent intent = new Intent();
                    intent.putExtra("longitude", point.geometry.getX());
                    intent.putExtra("latitude", point.geometry.getY());
                    // The caller receives the coordinates as this activity's result.
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        //用于显示的ViewHolder
        class ViewHolder extends RecyclerView.ViewHolder {
            final View v;
            final LinearLayout layout_main;
            final TextView name;
            final TextView description;
            final ImageView visible;
            final ImageView edit;
            final ImageView checked;

            /**
             * Looks the row's views up once, so binding only has to set values.
             */
            ViewHolder(View v) {
                super(v);
                this.v = v;
                this.layout_main = v.findViewById(R.id.layout_main);
                this.name = v.findViewById(R.id.name);
                this.description = v.findViewById(R.id.description);
                this.visible = v.findViewById(R.id.visible);
                this.edit = v.findViewById(R.id.edit);
                this.checked = v.findViewById(R.id.checked);
            }
        }

        void refresh(List<GpPoint> pointList) {
            // Every visible row is rebound, so selection and visibility icons are redrawn along
            // with the new data.
            this.list = pointList;
            this.notifyDataSetChanged();
        }
    }
}
