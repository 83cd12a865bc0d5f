/*
 * Content observer, registered by DownLoader on the system download provider, that re-reads every
 * DownloadManager row on each change notification and logs the rows as JSON keyed by download id.
 * queryDownloadStatus builds and returns the map, while onChange uses it only for that log.
 */
package app.renvenix.Downloader;

import android.app.DownloadManager;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import app.renvenix.EmiyaApplication;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

class DownloadChangeObserver extends ContentObserver {
    public static long lastDownloadId;
    /**
     * Resolved from EmiyaApplication's context when the observer is constructed, so that context
     * must already be set.
     */
    private DownloadManager downloadManager = (DownloadManager) EmiyaApplication.getGlobalApplicationContext()
            .getSystemService(Context.DOWNLOAD_SERVICE);
    public int changeCount = 0;

    public DownloadChangeObserver(Handler handler) {
        super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {



        // Called on the handler DownLoader passes in, which runs on the main looper, so each
        // change queries the provider on the main thread.
        queryDownloadStatus();



    }

    private Map<Long, DownloadStatus> queryDownloadStatus() {
        // A Query with no id or status filter makes the cursor list every download visible to this
        // app.
        DownloadManager.Query query = new DownloadManager.Query();
        Cursor cursor = downloadManager.query(query);
        Map<Long, DownloadStatus> statusById = new HashMap<Long, DownloadStatus>();
        while (cursor.moveToNext()) {
            long downloadId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            int reasonIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
            int titleIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TITLE);
            int sizeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            int downIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            String title = cursor.getString(titleIndex);
            // Sizes are read as int; TOTAL_SIZE_BYTES is -1 until the download starts, and that -1
            // is stored as is.
            int size = cursor.getInt(sizeIndex);
            int downloaded = cursor.getInt(downIndex);
            int reason = cursor.getInt(reasonIndex);
            statusById.put(downloadId, new DownloadStatus(downloadId, status, size, downloaded, reason, title));
        }
        Log.e("ghl","renvenix  "+JSON.toJSONString(statusById));
        cursor.close();
        return statusById;
    }
}
