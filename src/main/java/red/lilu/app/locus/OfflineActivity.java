/*
 * Downloads map tiles for a region and zoom range taken from the launching intent, and shows an
 * estimated size and a progress bar while it runs. A TileDownloadTask writes into the osmdroid
 * tile database and reports back through its listener. onCount gives the total tile count, which
 * sets the text and the progress maximum, and onOne fires once per finished tile. When the
 * finished count reaches the total, a message to the main-thread handler sets done. From then on
 * the single button no longer cancels the download but closes the screen and reopens MainActivity.
 */
package red.lilu.app.locus;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.osmdroid.util.BoundingBox;

import red.lilu.app.locus.db.OsmdroidDb;
import red.lilu.app.locus.tool.Promise;

public class OfflineActivity extends AppCompatActivity {
    private static final String T = "调试";

    /**
     * Receives only the completion message; its content is ignored, so the message arriving is
     * what marks the download finished.
     */
    private Handler handler;
    //tile下载任务
    private TileDownloadTask tileDownloadTask;
    //任务总数量
    private int count = 0;
    //下载完成的数量
    private int downloadCount = 0;
    //是否完成
    private boolean done = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline);

        ProgressBar progress = findViewById(R.id.progress);
        Button button = findViewById(R.id.button);
        TextView text = findViewById(R.id.text);

        Intent intent = getIntent();
        // The intent must carry a boundingBox extra, because its four edges are read when the task
        // is built below.
        BoundingBox boundingBox = intent.getParcelableExtra("boundingBox");
        String offlineType = intent.getStringExtra("offlineType");
        // Zoom levels fall back to 6 through 18 when the launcher passes none.
        int minZ = intent.getIntExtra("minZ", 6);
        int maxZ = intent.getIntExtra("maxZ", 18);

        //在主线程Handler中接收完毕事件
        handler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                //标示完成
                done = true;
                //修改提示文本
                text.setText("完成^^");
                //修改按钮文本
                button.setText("关闭");
            }
        };

        // onOne is synchronized on the listener, so concurrent tile threads cannot lose an
        // increment. The completion message goes out only when the count equals the total exactly,
        // so with a total of zero it never fires and done stays false.
        tileDownloadTask = new TileDownloadTask(new TileDownloadTask.Listener() {
            @Override
            public void onCount(int count) {
                OfflineActivity.this.count = count;
                // Called from the task's background thread: the text is set on the main thread.
                runOnUiThread(new Runnable() {
                    // The estimate assumes 20 KiB per tile and widens to long before multiplying:
                    // 500 tiles give 500 × 1024 × 20 = 10,240,000 bytes, whereas in int arithmetic
                    // any count above 104,857 would overflow.
                    @Override
                    public void run() {
                        //设置提示文本
                        text.setText(String.format("数据大概%s", Promise.humanReadableByteCount((long) OfflineActivity.this.count * 1024 * 20)));
                    }
                });
                //设置进度最大值
                progress.setMax(OfflineActivity.this.count);
            }

            // Called from every tile's own thread.
            @Override
            public synchronized void onOne() {
                //完成数量增加
                downloadCount += 1;
                //设置进度值
                progress.setProgress(downloadCount);
                //如果完成了所有的下载
                if (downloadCount == OfflineActivity.this.count) {
                    //向主线程Handler发送完成消息
                    handler.sendEmptyMessage(1);
                }
            }
        }, offlineType, OsmdroidDb.getDb(getApplicationContext()), minZ, maxZ, boundingBox.getLonWest(), boundingBox.getLatNorth(), boundingBox.getLonEast(), boundingBox.getLatSouth());

        tileDownloadTask.execute();
        // Until done is set, this button cancels the download.
        button.setText(getString(R.string.action_cancel));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (done) {
                    finish();
                    Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                    // NEW_TASK together with CLEAR_TASK discards the existing back stack, so
                    // MainActivity starts as the only screen.
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(mainIntent);
                } else {
                    // cancel(true) allows the running download to be interrupted, and onCancelled
                    // is then invoked directly from the main thread before the screen closes.
                    tileDownloadTask.cancel(true);
                    tileDownloadTask.onCancelled();
                    finish();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the screen stops the download, as the cancel button does.
        tileDownloadTask.cancel(true);
        tileDownloadTask.onCancelled();
    }
}
