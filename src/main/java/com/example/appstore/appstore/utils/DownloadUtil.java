/*
 * Downloads one file over HTTP with resume support, through a single shared instance whose OkHttp
 * client uses the SSLSocketClient socket factory and hostname verifier. download() measures any
 * partial file already on disk and asks the server for the remaining bytes with a Range header. In
 * the asynchronous callback it writes into a temporary file and saves the byte count and flags
 * through SpUtils, so a later call can resume. Cancellation is cooperative: setcancel() raises a
 * flag that the copy loop checks after each chunk. Progress and results go to the per-call
 * listener and to the optional detail listener set on the instance.
 */
package com.example.appstore.appstore.utils;

import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import com.blankj.utilcode.utils.LogUtils;
import com.example.appstore.appstore.activity.AppStoreApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadUtil {
    /**
     * Created lazily by get(); every caller shares its client, flags and detail listener.
     */
    private static DownloadUtil downloadUtil;

    private final OkHttpClient okHttpClient;

    private static final String TAG = DownloadUtil.class.getName();
    /**
     * Raised by setcancel() and read by the copy loop after each chunk; download() clears it at
     * the start, and the loop clears it once it has stopped.
     */
    public boolean cancelFlag = false;
    /**
     * Holds the name given to setcancel(String); null means a cancel applies to any running
     * download, otherwise only the download whose URL tail equals this value stops.
     */
    private String cancelApkName ="";
    /**
     * True from the first response callback until success, failure or cancellation; reported by
     * getDownLoadState().
     */
    private boolean isDownload = false;

    private DownloadUtil() {
        okHttpClient = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(100, TimeUnit.SECONDS)
                .sslSocketFactory(SSLSocketClient.getSSLSocketFactory())
                .hostnameVerifier(SSLSocketClient.getHostnameVerifier())
                .build();
    }

    public static DownloadUtil get() {
        if (downloadUtil == null)
            downloadUtil = new DownloadUtil();
        return downloadUtil;
    }

    /**
     * @param url      下载连接
     * @param saveDir  储存下载文件的目录
     * @param listener 下载监听
     */
    public void download(final String url, final String saveDir, final OnDownloadListener listener) {
        Log.e("GHL", "downloadURL: " + url+"\r"+
        "saveDir: " + saveDir);

        // Clears any leftover cancel request so that it cannot stop this new download.
        cancelFlag = false;

        long total_file_sum = 0;
        long partialLength = 0;
        // Keeps the leading slash, e.g. "x/y/app.apk" gives "/app.apk"; used as the SpUtils key
        // for the running flag and for matching cancel requests.
        final String apkName = url.substring(url.lastIndexOf("/"));

        File file = null;
        try {
            String path = ensureDir(saveDir);
            // Partial data goes to a temporary file named after the URL with "1" appended, e.g.
            // "app.apk1"; it is renamed to the plain name only after the full body is written.
            file = new File(path, getNameFromUrl(url) + 1);

            // An existing temporary file means an earlier download stopped early, and its length
            // becomes the resume offset.
            if (file.exists()) {
                partialLength = file.length();
                total_file_sum = file.length();

            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.e("GHL", "total_file_sum: " + total_file_sum);

        // With a 1000-byte partial file the header reads "bytes=1000-"; with no file it reads
        // "bytes=0-", which asks for the whole body.
        Request request = new Request.Builder()
                .url(url)
                .header("Range", "bytes=" + total_file_sum + "-")
                .build();

        final long sum = total_file_sum;
        Log.e("GHL", "DownloadUtils: Range: sum: " + sum);
        final long finalPartialLength = partialLength;
        final File finalFile = file;
        // enqueue returns at once; both callbacks run later on an OkHttp worker thread, so
        // listeners are invoked off the caller's thread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //下载失败
                listener.onDownloadFailed(e.toString());
                if (onAppDetailDownloadListener != null)
                    onAppDetailDownloadListener.onDownloadFailed();
                isDownload = false;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                isDownload = true;
                InputStream is = null;
                byte[] buf = new byte[20480];
                int len = 0;
                RandomAccessFile raf = null;
                long total_len = finalPartialLength;
                String savePath = ensureDir(saveDir);
                Log.e("GHL", "savePath: " + savePath);
                try {
                    is = response.body().byteStream();
                    // The status is checked before any write, so an error reply never overwrites
                    // the partial file.
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                    // A server that ignores the range sends the whole file: write it from the start.
                    long start = response.code() == 206 ? finalPartialLength : 0;
                    long total = response.body().contentLength();
                    Log.e("GHL", "total_total: " + total);
                    // contentLength covers only the bytes sent, so the start offset is added back:
                    // a 206 reply of 4000 bytes after 1000 saved bytes gives a total of 5000.
                    total_len = total + start;
                    Log.e("GHL", "total: " + total_len);
                    // The full size is saved under "size" plus the file name only when the write
                    // starts at zero, so a resumed call keeps the value saved the first time.
                    if (start == 0) {
                        SpUtils.putLong(AppStoreApplication.getContext(), "size"
                                + getNameFromUrl(url), total_len);
                        Log.e("GHL", "DownloadUtil: key: " + "size"
                                + getNameFromUrl(url));
                    }
                    Log.e("GHL", "DownloadUtil: 11111111");
                    long sum = start;
                    int progress = 0;
                    raf = new RandomAccessFile(finalFile, "rw");
                    Log.e("GHL", "total_seek_sum=: " + start);
                    // Seeking to the offset makes a 206 body continue after the saved bytes, while
                    // a 200 body overwrites the file from its first byte.
                    raf.seek(start);
                    // Marks this download as running in SpUtils until it completes or is
                    // cancelled.
                    SpUtils.putBoolean(AppStoreApplication.getContext(), apkName, true);
                    while ((len = is.read(buf)) != -1) {
                        sum += len;
                        raf.write(buf, 0, len);
                        // Each chunk is synced to disk before its running total is saved on the
                        // next line, so the stored count does not run ahead of the file content.
                        raf.getFD().sync();
                        SpUtils.putLong(AppStoreApplication.getContext(), getNameFromUrl(url), sum);
                        int progress_old = progress;

                        // Integer percentage of the expected total, e.g. 2500 of 5000 bytes gives
                        // 50; listeners are called only when this value changes, not for every 20
                        // KB chunk.
                        progress = (int) (sum * 1.0f / total_len * 100);
                        // A paused download reports no more progress, so the pause label stays.
                        boolean cancel = cancelFlag && (cancelApkName == null || apkName.equals(cancelApkName));
                        if (progress_old != progress && !cancel) {
                            //下载中
                            listener.onDownloading(progress);
                            if (onAppDetailDownloadListener != null)
                                onAppDetailDownloadListener.onDownloading(progress);
                        }

                        // Cancelling returns without calling any listener; the temporary file and
                        // stored byte count stay, so the next download() of the same URL resumes
                        // from there.
                        if (cancel) {
                            SpUtils.putBoolean(AppStoreApplication.getContext(), apkName, false);
                            call.cancel();
                            cancelFlag = false;
                            isDownload = false;
                            raf.close();
                            return;
                        }

                    }
                    SpUtils.putBoolean(AppStoreApplication.getContext(), apkName, false);
                    Log.e("GHL", "11111111");
                    // Renames the temporary file to the name taken from the URL once the stream
                    // has ended.
                    com.blankj.utilcode.utils.FileUtils.rename(finalFile, getNameFromUrl(url));
                    SystemClock.sleep(100);
                    // Resets the stored byte count to zero after the rename.
                    SpUtils.putLong(AppStoreApplication.getContext(), getNameFromUrl(url), 0L);
                    Log.e("GHL", getNameFromUrl(url) + " put sum125   " + 0);

                    //下载完成
                    listener.onDownloadSuccess();
                    if (onAppDetailDownloadListener != null)
                        onAppDetailDownloadListener.onDownloadSuccess();



                    isDownload = false;
                } catch (Exception e) {
                    // Any failure while reading, writing or checking the status ends here; the
                    // temporary file is not deleted, so a later call can resume from it.
                    Log.e("GHL", "DownloadUtil Exception: " + e.toString());
                    //下载失败
                    listener.onDownloadFailed(e.toString());
                    if (onAppDetailDownloadListener != null)
                        onAppDetailDownloadListener.onDownloadFailed();
                    isDownload = false;
                } finally {
                    // Streams are closed on every path, including the cancel return, and close
                    // errors are ignored.
                    try {
                        if (is != null)
                            is.close();
                    } catch (IOException e) {
                    }
                    try {
                        if (raf != null)
                            raf.close();
                    } catch (IOException e) {
                    }
                }
            }
        });
    }

    /**
     * 创建下载目录并返回其绝对路径
     */
    private String ensureDir(String saveDir) throws IOException {
        // 下载位置
        File downloadFile = new File(saveDir);
        // mkdirs returns false when the directory already exists or cannot be made; createNewFile
        // is then tried on the same path, and the absolute path is returned either way.
        if (!downloadFile.mkdirs()) {
            downloadFile.createNewFile();
        }
        return downloadFile.getAbsolutePath();
    }


    public static String getSDCardPath() {
        File sdDir = null;
        // Root of external storage; the returned path ends with a separator so that a file name
        // can be appended directly.
        sdDir = Environment.getExternalStorageDirectory();//获取跟目录
        String directory = sdDir.getAbsolutePath() + File.separator;
        LogUtils.i(TAG, "getSDCardPath:" + directory);
        return directory;
    }

    /**
     * @param url
     * @return 从下载连接中解析出文件名
     */
    public static String getNameFromUrl(String url) {
        // Returns everything after the last slash, e.g. "x/y/app.apk" gives "app.apk"; a URL with
        // no slash is returned whole.
        return url.substring(url.lastIndexOf("/") + 1);
    }

    /**
     * 设置取消文件下载
     */
    public void setcancel(String apkName) {
        // The request takes effect at the next chunk of the running copy loop, not at once.
        this.cancelFlag = true;
        this.cancelApkName =apkName;
    }

    /** Cancels whichever download is running. */
    public void setcancel() {
        this.cancelFlag = true;
        // A null name makes the next loop that checks the flag stop, whichever file it is
        // downloading.
        this.cancelApkName = null;
    }



    /**
     * 获取文件是否取消
     */
    public boolean getCancel() {
        return cancelFlag;
    }

    /**
     * 获取文件是否取消
     */
    public boolean getCancel(String apkName) {
        // Returns the same shared flag as the overload without an argument.
        return cancelFlag;
    }

    /**
     * Copies a response body into a file of the given name in the fixed "/sdcard/log/" folder and
     * logs the percentage after each 20 KB read; errors are printed and both streams are still
     * closed.
     */
    private void writeFile(Response response, String fileName) {

        InputStream is = null;
        FileOutputStream fos = null;
        byte[] buf = new byte[20 * 1024];
        int len = 0;
        long total_len = 0;
        is = response.body().byteStream();
        String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        File file = new File("/sdcard/log/", fileName);
        try {
            fos = new FileOutputStream(file);
            long sum = 0;
            long total = response.body().contentLength();

            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);

                sum += len;
                int progress = (int) (sum * 1.0f / total * 100);
                //下载中
                Log.e("GHL", "下载：" + progress);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null)
                    is.close();
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Log.i("myTag", "下载成功");
    }

    public interface OnDownloadListener {
        /**
         * 下载成功
         */
        void onDownloadSuccess();

        /**
         * @param progress 下载进度
         */
        void onDownloading(int progress);

        /**
         * 下载失败
         */
        void onDownloadFailed(String error);
    }

    public interface OnAppDetailDownloadListener {
        /**
         * 下载成功
         */
        void onDownloadSuccess();

        /**
         * @param progress 下载进度
         */
        void onDownloading(int progress);

        /**
         * 下载失败
         */
        void onDownloadFailed();
    }

    /**
     * Shared by all downloads on the instance; each call reports to it as well as to its own
     * listener, and it stays set until it is replaced.
     */
    private OnAppDetailDownloadListener onAppDetailDownloadListener;

    public void SetAppDetailDownListener(OnAppDetailDownloadListener onAppDetailDownloadListener) {
        this.onAppDetailDownloadListener = onAppDetailDownloadListener;
    }

    public boolean getDownLoadState(){
        return isDownload;
    }
}
