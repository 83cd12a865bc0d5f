/*
 * Receives DownloadManager completion broadcasts registered by DownLoader and logs the finished
 * download's id, or -1 when the extra is missing.
 */
package app.renvenix.Downloader;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class DownloadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        long taskID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        Log.e("ghl","renvenix"+taskID);
    }
}
