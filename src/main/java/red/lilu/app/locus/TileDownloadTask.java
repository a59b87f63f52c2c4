/*
 * Downloads map image tiles covering a bounding box over a range of zoom levels and stores each
 * one in the osmdroid tile database. doInBackground first counts the tiles and reports the total
 * through onCount. It then walks the same tiles again, starting one thread per tile and pausing
 * while too many are counted as running. Each thread fetches its tile and inserts it under an
 * index derived from z, x and y, calling onOne for each saved tile and retrying after failures
 * until it succeeds or the task is cancelled. The HTTP client, running count and cancel flag are
 * static, so every instance shares them, and each run resets them.
 */
package red.lilu.app.locus;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import red.lilu.app.locus.db.OsmdroidDb;
import red.lilu.app.locus.db.OsmdroidTiles;
import red.lilu.app.locus.db.OsmdroidTilesDao;
import red.lilu.app.locus.tool.Promise;

public class TileDownloadTask extends AsyncTask<Void, Void, String> {
    private static final String T = "调试";

    private static OkHttpClient client;
    /**
     * Incremented when a download starts and decremented when it ends, whether it succeeded or
     * failed; the loop in doInBackground polls it to limit how many run at once.
     */
    private static final AtomicInteger workingCount = new AtomicInteger();
    /**
     * Set by onCancelled and read by the tile loop and by each download thread before it starts or
     * retries.
     */
    private static boolean isCancelled;

    private Listener listener;
    private String offlineType;
    private OsmdroidDb osmdroidDb;
    private int minZ;
    private int maxZ;
    private double lonWest;
    private double latNorth;
    private double lonEast;
    private double latSouth;

    public TileDownloadTask(Listener listener, String offlineType, OsmdroidDb osmdroidDb, int minZ, int maxZ, double lonWest, double latNorth, double lonEast, double latSouth) {
        this.listener = listener;
        this.offlineType = offlineType;
        this.osmdroidDb = osmdroidDb;
        this.minZ = minZ;
        this.maxZ = maxZ;
        this.lonWest = lonWest;
        this.latNorth = latNorth;
        this.lonEast = lonEast;
        this.latSouth = latSouth;
    }

    /**
     * Runs on its own thread. A failure is retried by calling itself again after a one-second
     * pause, so a tile keeps being fetched until it is saved or isCancelled is set; the check at
     * the top ends the retries.
     */
    private void downloadAndSave(OkHttpClient client, String url, OsmdroidTilesDao osmdroidTilesDao, long index) {
        if (isCancelled) {
            return;
        }
        workingCount.incrementAndGet();

        Request request = new Request.Builder().url(url).build();
        try (Response response = client.newCall(request).execute()) {
            // An error answer is a failure, not a tile.
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            // The insert and the listener call run on this worker thread, not on the main thread.
            osmdroidTilesDao.insert(new OsmdroidTiles(index, offlineType, response.body().bytes()));
            Log.d(T, "下载完毕:" + url);
            workingCount.decrementAndGet();
            listener.onOne();
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(T, "下载失败:" + url);
            workingCount.decrementAndGet();

            // 失败就挂起1s继续重试
            if (!isCancelled) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException interruptedException) {
                    interruptedException.printStackTrace();
                }
            }

            downloadAndSave(client, url, osmdroidTilesDao, index);
        }
    }

    @Override
    protected String doInBackground(Void... voids) {
        // 初始化httpclient
        client = new OkHttpClient();
        client.dispatcher().executorService().shutdown();
        client.connectionPool().evictAll();

        // 初始化状态及数据库
        workingCount.set(0);
        isCancelled = false;
        final OsmdroidTilesDao osmdroidTilesDao = osmdroidDb.tilesDao();
        Random random = new Random();

        int sum = 0;
        // Zoom levels advance by two, e.g. minZ 3 and maxZ 8 cover 3, 5 and 7; the download loop
        // below uses the same steps, so the count matches.
        for (int z = minZ; z <= maxZ; z+=2) {
            // The loops treat the north-west corner's tile as the lowest x and y and the
            // south-east corner's tile as the highest, using element 0 as x and element 1 as y.
            int[] lonTileNumberWest = Promise.getTileNumber(lonWest, latNorth, z);
            int[] lonTileNumberEast = Promise.getTileNumber(lonEast, latSouth, z);

            for (int tileX = lonTileNumberWest[0]; tileX <= lonTileNumberEast[0]; tileX++) {
                for (int tileY = lonTileNumberWest[1]; tileY <= lonTileNumberEast[1]; tileY++) {
                    sum += 1;
                }
            }
        }
        Log.i(T, "瓦片数量:" + sum);
        listener.onCount(sum);

        // terrain使用p图层，其余使用s图层
        String lyrs = "s";
        if (offlineType.equals("terrain")) {
            lyrs = "p";
        }

        for (int z = minZ; z <= maxZ; z+=2) {
            int[] lonTileNumberWest = Promise.getTileNumber(lonWest, latNorth, z);
            int[] lonTileNumberEast = Promise.getTileNumber(lonEast, latSouth, z);

            for (int tileX = lonTileNumberWest[0]; tileX <= lonTileNumberEast[0]; tileX++) {
                for (int tileY = lonTileNumberWest[1]; tileY <= lonTileNumberEast[1]; tileY++) {
                    // This break leaves only the y loop; the remaining x values and zoom levels
                    // still loop, but each of them meets this check again.
                    if (isCancelled) {
                        break;
                    }
                    // 计算出下载保存瓦片的索引
                    final long osmdroidIndex = ((((long) z << z) + tileX) << z) + tileY;
                    // The host number is picked at random from 0 to 3 for each tile, and lyrs
                    // selects the layer chosen above.
                    final String url = "https://mt"+ random.nextInt(4) +".google.cn/vt/lyrs=" + lyrs + "&x=" + tileX + "&y=" + tileY + "&z=" + z;

                    // Waits in 100 ms steps while more than 30 downloads are counted; threads
                    // raise the count only once they run, so a few more can briefly be in flight.
                    while (true) {
                        if (workingCount.get() > 30) {
                            try {
                                Log.d(T, "瓦片下载列队已满:" + workingCount);
                                Thread.sleep(100);
                            } catch (InterruptedException interruptedException) {
                                interruptedException.printStackTrace();
                            }
                        } else {
                            break;
                        }
                    }

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            downloadAndSave(client, url, osmdroidTilesDao, osmdroidIndex);
                        }
                    }).start();
                }
            }
        }

        // The result is an empty string; progress is reported only through the Listener.
        return "";
    }

    @Override
    protected void onCancelled() {
        Log.i(T, "取消");
        isCancelled = true;
    }

    /**
     * onCount is called once with the total before any download starts, and onOne once for each
     * tile stored.
     */
    public interface Listener {
        void onCount(int count);
        void onOne();
    }
}
