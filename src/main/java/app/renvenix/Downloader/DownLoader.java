/*
 * Lazily created singleton that wraps a DownloadManagerPro task manager and fans its callbacks out
 * to registered DownloadListener objects. Start, pause, progress and connection-loss events go
 * through notifyListeners, which throttles broadcasts to one per notifyInterval and sends the full
 * task list; completion also calls each listener's onComplete with that task's report. Pause and
 * completion schedule a delayed broadcast from a background thread. It also launches package
 * installation for a downloaded APK, choosing a content or file URI by API level, and at
 * construction hooks the system download observer and completion receiver.
 */
package app.renvenix.Downloader;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import app.renvenix.EmiyaApplication;
import app.renvenix.R;

import com.lorlelia.majid.core.DownloadManagerPro;
import com.lorlelia.majid.report.ReportStructure;
import com.lorlelia.majid.report.exceptions.QueueDownloadInProgressException;
import com.lorlelia.majid.report.exceptions.QueueDownloadNotStartedException;
import com.lorlelia.majid.report.listener.DownloadManagerListener;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownLoader implements DownloadManagerListener {
    private static DownLoader instance;

    private DownloadManagerPro dm;
    /**
     * Copy-on-write so broadcasts can iterate while listeners are added or removed.
     */
    private CopyOnWriteArrayList<DownloadListener> listeners = new CopyOnWriteArrayList<DownloadListener>();
    private Context context;
    /**
     * Time of the last broadcast in epoch milliseconds; -1 means none yet, which lets the next
     * notifyListeners through.
     */
    private Long lastNotifyTimestamp = -1L;
    /**
     * Minimum gap in milliseconds between broadcasts; zero or less turns throttling off.
     */
    private long notifyInterval = 1000;
    /**
     * Passed to dm.init; setDir and setMaxChunks each re-run init with both current values.
     */
    private String dir = "log/";
    private int maxChunks = 1;

    /**
     * Task state indices for downloadTasksInSameState; notifyListeners passes TASK_ALL to get the
     * list it broadcasts.
     */
    public static final int TASK_ALL = -1;
    public static final int TASK_INIT = 0;
    public static final int TASK_READY = 1;
    public static final int TASK_RUNNING = 2;
    public static final int TASK_PUASED = 3;
    public static final int TASK_FINISHED = 4;
    public static final int TASK_END = 5;

    /**
     * Returns the running API level, which installApk compares against Build.VERSION_CODES.N (24).
     */
    public static int getAndroidOSVersion() {
        int osVersionNum = 0;
        try {
            osVersionNum = Build.VERSION.SDK_INT;
        } catch (NumberFormatException e) {
        }
        return osVersionNum;
    }

    public void setDir(String dir) {
        this.dir = dir;
        dm.init(dir, maxChunks, this);
    }

    public String getDir() {
        return dir;
    }

    public void setMaxChunks(int maxChunks) {
        this.maxChunks = maxChunks;
        dm.init(dir, maxChunks, this);
    }


    private void simpleNotify() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setTicker("简单Notification");
        builder.setContentTitle("标题");
        builder.setContentText("通知内容");
        builder.setSubText("这里显示的是通知第三行内容！");
        builder.setNumber(2);
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.smalldownloadicon);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.drawable.smalldownloadicon));


        builder.setDefaults(Notification.DEFAULT_ALL);

        Notification notification = builder.build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1, notification);
    }


    /**
     * EmiyaApplication's context must be set before the first call, since the constructor uses it
     * for the manager, observer and receiver.
     */
    public static DownLoader getInstance() {
        if (null == instance) {
            instance = new DownLoader(EmiyaApplication.getGlobalApplicationContext());
        }
        return instance;
    }

    /**
     * Removing first keeps each listener in the list at most once, so it gets one callback per
     * broadcast.
     */
    public synchronized void addChangeListener(DownloadListener listener) {
        removeChangeListener(listener);
        listeners.add(listener);
    }

    public synchronized void removeChangeListener(DownloadListener listener) {
        // Loops until indexOf reports -1, dropping every copy.
        while (listeners.indexOf(listener) >= 0) {
            listeners.remove(listener);
        }
    }

    private DownLoader(Context context) {
        this.context = context;
        dm = new DownloadManagerPro(context);
        dm.init(dir, maxChunks, this);
        dm.resetTaskStatus();
        // The observer's handler is on the main looper, so its queries run on the main thread; the
        // receiver gets DownloadManager completion broadcasts.
        context.getContentResolver().registerContentObserver(Uri.parse("content://downloads/my_downloads"), true, new DownloadChangeObserver(new Handler(Looper.getMainLooper())));
        context.registerReceiver(new DownloadReceiver(), new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        Log.e("emiya",getAndroidOSVersion()+"");

    }

    @Override
    public void OnDownloadStarted(long taskId) {
        Log.e("GHL","DownLoader  OnDownloadStarted taskId: " + taskId);
        notifyListeners();
    }

    @Override
    public void OnDownloadPaused(long taskId) {
        Log.e("GHL","OnDownloadPaused taskId: " + taskId);
        notifyListeners();
    }

    @Override
    public void onDownloadProcess(long taskId, double percent, long downloadedLength) {
        Log.e("GHL","onDownloadProcess "  );
        notifyListeners();

    }

    @Override
    public void OnDownloadFinished(long taskId) {

    }

    @Override
    public void OnDownloadRebuildStart(long taskId) {

    }

    @Override
    public void OnDownloadRebuildFinished(long taskId) {

    }

    @Override
    public void OnDownloadCompleted(long taskId) {
        Log.e("GHL","renvenix123" + "  OnDownloadCompleted");

        // No broadcast happens right away; this thread sends the task list one second later, so
        // listeners' onChange can arrive off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {

                } finally {
                    notifyListeners();
                }
            }
        }).start();

        // Runs at once, before the delayed broadcast; the long id is cast to int because
        // singleDownloadStatus takes an int token.
        for (DownloadListener listener : listeners)
            listener.onComplete(singleDownloadStatus((int) taskId));
    }

    @Override
    public void connectionLost(long taskId) {
        Log.e("GHL","connectionLost");
        notifyListeners();
    }

    /**
     * Example with notifyInterval 1000: after a broadcast at 5000 ms, a call at 5600 is dropped
     * (600 < 1000) and a call at 6000 goes through (1000 is not less).
     */
    private synchronized void notifyListeners() {
        Log.e("GHL","notifyListeners");
        if (((new Date().getTime() - lastNotifyTimestamp) < notifyInterval) && (notifyInterval > 0) && (lastNotifyTimestamp != -1)) {
            return;
        }
        lastNotifyTimestamp = new Date().getTime();
        Log.e("GHL","notifyListeners lastNotifyTimestamp " + lastNotifyTimestamp);
        List<ReportStructure> downloadTasksInSameState = dm.downloadTasksInSameState(TASK_ALL);
        for (DownloadListener listener : listeners)
            listener.onChange(downloadTasksInSameState, lastNotifyTimestamp);
    }

    /**
     * Sets lastNotifyTimestamp, not notifyInterval: passing -1 lets the next notifyListeners
     * through at once, while a future time holds broadcasts until notifyInterval after it.
     */
    public synchronized void setNotifyInterval(Long lastNotifyTimestamp) {
        this.lastNotifyTimestamp = lastNotifyTimestamp;
    }

    /**
     * download treats a result of -1 as no existing task for the entity.
     */
    public int isTaskDuplicated(String entityId) {
        return dm.isTaskDuplicated(entityId);
    }

    /**
     * Replaces any earlier task for the same entityId, passing removeOldTasks as the delete's data
     * flag, then adds a task and starts it at once; the returned token is what the pause, status
     * and delete methods take. A null entityId skips the lookup.
     */
    public int download(String url, String apkName, String entityId, String extension, Object extra, Boolean removeOldTasks, Boolean newTask) throws IOException {
        Log.e("GHL","DownLoader  download  7个参数");
        if (entityId != null) {
            int token = dm.isTaskDuplicated(entityId);
            if (token != -1) dm.delete(token, removeOldTasks);
        }
        int token = dm.addTask(apkName, url, extension, entityId, true, false, extra, newTask);
        Log.e("taskToken===", token+"");
        dm.startDownload(token);
        return token;
    }

    public List<ReportStructure> downloadTasksInSameState(int taskStateIndex) {
        Log.e("GHL","downloadTasksInSameState state " + taskStateIndex);
        return dm.downloadTasksInSameState(taskStateIndex);
    }


    public ReportStructure singleDownloadStatus(int taskToken) {
        return dm.singleDownloadStatus(taskToken);
    }

    public ReportStructure singleEntityStatus(String entityId) {
        return dm.singleEntityStatus(entityId);
    }

    public void startDownload(int taskToken) throws IOException {
        dm.startDownload(taskToken);
    }

    public void pauseDownload(int taskToken) {
        Log.e("GHL","pauseDownload token: " + taskToken);

        dm.pauseDownload(taskToken);
        // Sleeping a full notifyInterval lets this broadcast pass the throttle unless another went
        // out meanwhile, so listeners see the paused state even when OnDownloadPaused's call was
        // dropped; an interrupted sleep still broadcasts through finally.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(notifyInterval);
                } catch (InterruptedException e) {

                } finally {
                    notifyListeners();
                }
            }
        }).start();
    }

    public void startQueueDownload(int taskToken, int maxConcurrent) throws QueueDownloadInProgressException {
        dm.startQueueDownload(taskToken, maxConcurrent);
    }

    public void pauseQueueDownload() throws QueueDownloadNotStartedException {
        dm.pauseQueueDownload();
    }

    public boolean delete(int taskToken, boolean isWithData) {
        Log.e("GHL","Downloader  2个参数");
        return dm.delete(taskToken, isWithData);
    }

    public void deleteAll(boolean isWithData) {
        dm.deleteAll(isWithData);
    }

    public boolean installApk(Context mContext, int taskToken, String path, String name) {
        // API 24 or newer takes the content URI path, since file URIs cannot be handed to other
        // apps there; API 23 and below use a file URI.
        if (DownLoader.getAndroidOSVersion() >= Build.VERSION_CODES.N) {
            return installApkByContentUri(mContext, taskToken, path, name);
        } else {
            return installApkByFileUri(mContext, taskToken, path, name);
        }

    }

    public boolean installApkByFileUri(Context mContext, int taskToken, String path, String name) {
        if (!isFileExists(path, name)) return false;
        File file = new File(path, name);
        Log.e("OpenFile", file.getName());

        Intent intent = new Intent();
        // Required because the context passed in may be the application context rather than an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");

        mContext.startActivity(intent);

        return true;
    }

    public boolean installApkByContentUri(Context mContext, int taskToken, String path, String name) {
        if (!isFileExists(path, name)) return false;

        File file = new File(path, name);
        Log.e("OpenFile", file.getName());
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        // The authority must match a FileProvider declared in the manifest whose paths cover this
        // file, otherwise getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(mContext, "com.example.appstore.appstore", file);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // Lets the installer read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mContext.startActivity(intent);


        return true;
    }

    /**
     * Any exception while checking, such as a SecurityException, counts as missing.
     */
    public boolean isFileExists(String path, String fileName) {
        try {
            boolean exists = (new File(path, fileName)).exists();
            if (!exists) return false;
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
