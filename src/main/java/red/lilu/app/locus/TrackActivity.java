/*
 * Shows saved tracks from the database in a list where each row can be hidden, selected, edited,
 * exported as KML or tapped to send its endpoints back to the calling screen. Hidden and selected
 * track ids live in two static sets: the adapter reads them when binding rows, and the click,
 * action-mode and result callbacks change them. Each such change ends in a row rebind or a fresh
 * query through updateList. Hidden ids are loaded from shared preferences in onCreate and written
 * back in onPause. Selecting the first row starts an action mode for delete, select-all and
 * export, and ending that mode clears the selection and reloads.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mil.nga.sf.LineString;

import red.lilu.app.locus.db.Db;
import red.lilu.app.locus.db.ExportTask;
import red.lilu.app.locus.db.GpLine;
import red.lilu.app.locus.db.GpLineDeleteTask;
import red.lilu.app.locus.db.GpLineQueryTask;
import red.lilu.app.locus.db.GpLineUpdateTask;
import red.lilu.app.locus.db.ImportTask;

public class TrackActivity extends AppCompatActivity implements DialogFragmentUserName.Listener {
    private SharedPreferences preferences;
    private RecyclerView recyclerView;
    private RecyclerViewAdapter adapter;
    /**
     * Static, so hidden ids outlive this activity instance; onCreate adds the stored ids to
     * whatever the set already holds instead of replacing it.
     */
    private static Set<Long> hideIdSet = new HashSet<>();
    private Db db;
    private ActionMode actionMode;
    /**
     * Ids of the rows picked in multi-select; emptied by onSupportActionModeFinished whenever the
     * action mode ends.
     */
    private static HashSet<Long> checkedIdSet = new HashSet<>();
    /**
     * The request codes let onActivityResult tell an edit result from an import result.
     */
    private static final int REQUEST_CODE_EDIT = 1;
    private static final int REQUEST_CODE_IMPORT = 2;

    class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {
        /**
         * The reference is replaced wholesale by refresh, and the select-all action reads it to
         * gather every shown id.
         */
        private List<GpLine> list;

        class ViewHolder extends RecyclerView.ViewHolder {
            final View v;
            final LinearLayout layout_main;
            final TextView name;
            final TextView description;
            final ImageView visible;
            final ImageView edit;
            final ImageView kml;
            final ImageView checked;

            ViewHolder(View view) {
                super(view);
                v = view;
                layout_main = view.findViewById(R.id.layout_main);
                name = view.findViewById(R.id.name);
                description = view.findViewById(R.id.description);
                visible = view.findViewById(R.id.visible);
                edit = view.findViewById(R.id.edit);
                kml = view.findViewById(R.id.kml);
                checked = view.findViewById(R.id.checked);
            }
        }

        // 构造器
        RecyclerViewAdapter(List<GpLine> list) {
            this.list = list;
        }

        @Override
        public RecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.track_list_item, parent, false);
            return new RecyclerViewAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final RecyclerViewAdapter.ViewHolder holder, final int position) {
            final GpLine line = list.get(position);
            holder.name.setText(line.name);
            holder.description.setText(line.description);

            // A track is visible unless its id is in hideIdSet, so new tracks show by default.
            final boolean isVisible = !hideIdSet.contains(line.id);
            {
                // 显示处理
                if (isVisible) {
                    holder.visible.setImageDrawable(getDrawable(R.drawable.ic_visibility));
                } else {
                    holder.visible.setImageDrawable(getDrawable(R.drawable.ic_visibility_off));
                }
            }

            holder.visible.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flips membership using the flag captured at bind time; notifyItemChanged
                    // rebinds the row, so the icon and the captured flag are recomputed before the
                    // next click.
                    if (isVisible) {
                        hideIdSet.add(line.id);
                    } else {
                        hideIdSet.remove(line.id);
                    }
                    RecyclerViewAdapter.this.notifyItemChanged(position);
                }
            });

            final boolean isChecked = checkedIdSet.contains(line.id);
            {
                // 多选处理
                if (isChecked) {
                    holder.checked.setImageDrawable(getDrawable(R.drawable.ic_done));
                } else {
                    holder.checked.setImageDrawable(getDrawable(R.drawable.ic_more_horiz));
                }
            }

            holder.checked.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles first and then calls updateActionMode, so the action mode sees the
                    // new selection: the first check starts it and unchecking the last id finishes
                    // it.
                    if (!isChecked) {
                        checkedIdSet.add(line.id);
                    } else {
                        checkedIdSet.remove(line.id);
                    }

                    // 显示动作条
                    updateActionMode();
                    // 更新列表项
                    RecyclerViewAdapter.this.notifyItemChanged(position);
                }
            });

            holder.edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 启动表单编辑界面
                    Intent intent = new Intent(getApplicationContext(), TrackFormEditActivity.class);
                    // The editor sends these same keys back, and onActivityResult reads them under
                    // REQUEST_CODE_EDIT.
                    intent.putExtra("id", line.id);
                    intent.putExtra("name", line.name);
                    intent.putExtra("description", line.description);
                    startActivityForResult(intent, REQUEST_CODE_EDIT);
                }
            });

            holder.kml.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The KML file is written off the UI thread into the external cache directory;
                    // a null file means the write failed, otherwise the file goes to shareFile.
                    new TrackKmlTask(new TrackKmlTask.Listener() {
                        @Override
                        public void onDone(File file) {
                            if (file == null) {
                                Toast.makeText(getApplicationContext(), "生成KML时出现错误", Toast.LENGTH_LONG).show();
                            } else {
                                shareFile(file.getAbsolutePath());
                            }
                        }
                    }, getExternalCacheDir(), line).execute();
                }
            });

            holder.layout_main.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 显示
                    if (!isVisible) {
                        holder.visible.callOnClick();
                    }
                    // 定位
                    final LineString geometry = line.geometry;
                    Intent intent = new Intent();
                    // Packs the first and last points of the line as x, y, x, y; a line from
                    // (116.3, 39.9) to (116.5, 40.0) yields {116.3, 39.9, 116.5, 40.0}. The
                    // geometry needs at least one point.
                    intent.putExtra("lonLatTow", new double[]{
                            geometry.getPoints().get(0).getX(),
                            geometry.getPoints().get(0).getY(),
                            geometry.getPoints().get(geometry.getPoints().size() - 1).getX(),
                            geometry.getPoints().get(geometry.getPoints().size() - 1).getY(),
                    });
                    // The caller receives the coordinates with RESULT_OK, and this screen closes.
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        /**
         * Redraws every row, which also picks up changes made to hideIdSet and checkedIdSet.
         */
        void refresh(List<GpLine> list) {
            this.list = list;
            this.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track);

        // 列表
        recyclerView = findViewById(R.id.list);
        // Changes in the number of rows do not change the size of the list view itself.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);
        // Starts empty so the adapter is attached before the asynchronous query in updateList
        // delivers rows.
        adapter = new RecyclerViewAdapter(new ArrayList<GpLine>());
        recyclerView.setAdapter(adapter);

        // 获取数据
        preferences = getSharedPreferences(getString(R.string.preference_file), MODE_PRIVATE);
        // Ids are stored as strings because shared preferences hold string sets, not longs; the
        // empty default covers the case where nothing has been stored yet.
        Set<String> idString = preferences.getStringSet(getString(R.string.preference_key_hide_track_id_array), new HashSet<String>() {
        });
        for (String idS : idString) {
            hideIdSet.add(Long.valueOf(idS));
        }

        // 连接数据库
        db = Db.getDb(getApplicationContext());

        // 导入线路列表
        updateList();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Mirrors the load in onCreate by turning each id back into a string; apply writes
        // asynchronously, so leaving the screen is not blocked by the save.
        Set<String> idString = new HashSet<>();
        for (Long id : hideIdSet) {
            idString.add(String.valueOf(id));
        }
        preferences.edit().putStringSet(getString(R.string.preference_key_hide_track_id_array), idString).apply();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    } // 结束onDestroy

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_EDIT && resultCode == RESULT_OK) {
            // 提取
            final long id = data.getLongExtra("id", -1);
            String name = data.getStringExtra("name");
            String description = data.getStringExtra("description");
            // 修改
            new GpLineUpdateTask(new GpLineUpdateTask.Listener() {
                @Override
                public void onDone(Integer integer) {
                    Log.w("数量", "" + integer);
                    // 更新
                    TrackActivity.this.updateList();
                }
            }, db, id, name, description).execute();
        }

        if (requestCode == REQUEST_CODE_IMPORT && resultCode == RESULT_OK) {
            // The chosen document is read through the content resolver, with the external cache
            // directory passed to the import; only a successful import triggers a reload.
            Uri uri = data.getData();
            new ImportTask(new ImportTask.Listener() {
                @Override
                public void onDone(Boolean success) {
                    if (!success) {
                        Toast.makeText(getApplicationContext(), R.string.tip_import_failure, Toast.LENGTH_LONG).show();
                    } else {
                        // 提示
                        Toast.makeText(getApplicationContext(), R.string.tip_import_done, Toast.LENGTH_SHORT).show();
                        // 更新
                        TrackActivity.this.updateList();
                    }
                }
            }, db, getContentResolver(), getExternalCacheDir()).execute(uri);
        }
    }

    /**
     * 分享文件
     *
     * @param path 要分享的文件路径
     */
    private void shareFile(String path) {
        // The file is scanned first because the share intent uses the content URI that the scan
        // callback supplies rather than a plain path; the app picked in the chooser is granted
        // read access to that URI.
        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{path}, null
                , new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        shareIntent.setType("application/octet-stream");
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(shareIntent, getString(R.string.action_share)));
                    }
                });
    }

    /**
     * Called after each checkbox toggle: starts the contextual action bar when none is showing,
     * and otherwise ends it once nothing is selected.
     */
    private void updateActionMode() {
        // 显示动作条
        if (actionMode == null) {
            actionMode = this.startSupportActionMode(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(final ActionMode actionMode, Menu menu) {
                    getMenuInflater().inflate(R.menu.list_action, menu);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                    // Returning false tells the framework the menu was not changed.
                    return false;
                }

                @Override
                public boolean onActionItemClicked(final ActionMode actionMode, MenuItem menuItem) {
                    if (menuItem.getItemId() == R.id.action_delete) {
                        // Ending the mode clears the selection, so the delete keeps its own copy.
                        final HashSet<Long> deleteIdSet = new HashSet<>(checkedIdSet);
                        // Nothing is deleted until the snackbar's action is tapped; if the
                        // snackbar simply times out, the rows and the action mode stay as they
                        // are.
                        Snackbar.make(recyclerView, R.string.delete_confirm, Snackbar.LENGTH_SHORT).setAction(R.string.action_delete, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new GpLineDeleteTask(new GpLineDeleteTask.Listener() {
                                    @Override
                                    public void onDone(Boolean success) {
                                        // 清除隐藏列表
                                        hideIdSet.removeAll(deleteIdSet);
                                        // 结束动作条
                                        actionMode.finish();
                                    }
                                }, db, deleteIdSet).execute();
                            }
                        }).show();
                        return true;
                    } else if (menuItem.getItemId() == R.id.action_check_all) {
                        // 清空已选
                        checkedIdSet.clear();
                        // 重新选择
                        for (GpLine line : adapter.list) {
                            checkedIdSet.add(line.id);
                        }
                        // 更新
                        updateList();
                        return true;
                    } else if (menuItem.getItemId() == R.id.action_share) {
                        // 分享
                        DialogFragmentUserName dialogFragmentFileName = DialogFragmentUserName.newInstance("");
                        dialogFragmentFileName.show(getSupportFragmentManager(), "file_name_dialog");
                        return false;
                    } else {
                        return false;
                    }
                }

                @Override
                public void onDestroyActionMode(final ActionMode actionMode) {
                }
            });
        } else {
            // 调整动作条状态
            if (checkedIdSet.size() == 0) {
                actionMode.finish();
            }
        }
    }

    private void updateList() {
        // Loads the tracks in the background and hands the result to the adapter; an empty result
        // also shows a toast.
        new GpLineQueryTask(new GpLineQueryTask.Listener() {
            @Override
            public void onDone(List<GpLine> line) {
                adapter.refresh(line);
                if (line.size() == 0) {
                    Toast.makeText(getApplicationContext(), R.string.tip_no_track, Toast.LENGTH_SHORT).show();
                }
            }
        }, db, null, false).execute();
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
        super.onSupportActionModeFinished(mode);
        // Clearing the field lets the next check start a fresh action mode; however the mode ends,
        // the selection is emptied and the list reloaded so no row keeps a check icon.
        actionMode = null;
        checkedIdSet.clear();
        updateList();
    }

    @Override
    public void onDialogFragmentNameChange(String name, String description) {
        // The non-cancelable progress dialog keeps the screen blocked until the export reports
        // back.
        final DialogFragmentWorking dialogFragmentWorking = DialogFragmentWorking.newInstance("正在生成文件");
        dialogFragmentWorking.setCancelable(false);
        dialogFragmentWorking.show(getSupportFragmentManager(), "dialog_working");
        // Exports the selected tracks, with an empty second id set, under the name chosen in the
        // dialog.
        new ExportTask(new ExportTask.Listener() {
            @Override
            public void onDone(File file) {
                // Finishing the action mode clears checkedIdSet, so it happens here in the
                // completion callback, after the export has finished with the selection.
                actionMode.finish();
                dialogFragmentWorking.dismiss();
                if (file == null) {
                    Toast.makeText(getApplicationContext(), R.string.tip_failure, Toast.LENGTH_LONG).show();
                } else {
                    TrackActivity.this.shareFile(file.getAbsolutePath());
                }
            }
        }, db, getExternalCacheDir(), checkedIdSet, Sets.<Long>newHashSet(), name).execute();
    }
}
