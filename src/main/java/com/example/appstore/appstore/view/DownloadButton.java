/*
 * Shows one app's state on an inner button and rewires what a tap does, by comparing the bound
 * AppInfo's versionCode with the installed package and checking /sdcard/log/ for the downloaded
 * APK and for a marker file named like it plus "1". updateButton (or BeforeNotInstall when the app
 * is absent) picks a label (download, continue, update, percent, install or open) and sets a new
 * click listener on every run. Each label goes through sendMessage into MyHandler, which turns it
 * into button text or a toast. A download that succeeds calls installApk; installApk checks the
 * file size, installs on a pool thread, then re-runs updateButton after five seconds.
 */
package com.example.appstore.appstore.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.renvenix.Downloader.DownLoader;
import app.renvenix.Downloader.DownloadListener;
import app.renvenix.SystemHelper.SystemHelper;

import com.example.appstore.appstore.R;
import com.example.appstore.appstore.activity.AppStoreApplication;
import com.example.appstore.appstore.model.AppInfo;
import com.example.appstore.appstore.receivers.AppChangedReceiver;
import com.example.appstore.appstore.utils.DownloadUtil;
import com.example.appstore.appstore.utils.FileUtil;
import com.example.appstore.appstore.utils.SilentInstallApk;
import com.example.appstore.appstore.utils.SpUtils;
import com.example.appstore.appstore.utils.ThreadPoolFactory;
import com.example.appstore.appstore.utils.Utils;
import com.lorlelia.majid.report.ReportStructure;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

/**
 * Both listener interfaces end in updateButton, so download progress and package installs or
 * removals both refresh the label; onComplete does nothing.
 */
public class DownloadButton extends LinearLayout implements DownloadListener, AppChangedReceiver.OnAppChangeListener {

    private Button button;
    private int taskid;
    private AppInfo appInfo = null;
    /**
     * Static, so every DownloadButton shares it; each click reloads it from SpUtils before reading
     * it.
     */
    public static boolean isDownload = false;
    /**
     * Built during construction, so the no-argument Handler binds to the constructing thread's
     * Looper, and labels sent from download callbacks are applied on that thread.
     */
    private MyHandler myHandler = new MyHandler();
    private Boolean bindListener = false;

    public DownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Passing this as root attaches the inflated layout inside this LinearLayout; the layout
        // must contain inner_button, which every later label and listener uses.
        View view = LayoutInflater.from(context).inflate(R.layout.downloadbutton, this);

        button = (Button) view.findViewById(R.id.inner_button);

    }

    @Override
    public void onAppChange(Intent intent) {
        updateButton();
    }

    /**
     * Replaces the model and refreshes at once, so a reused view shows the new app. It registers
     * with DownLoader when the model is non-null and with AppChangedReceiver on every call;
     * onDetachedFromWindow removes both.
     */
    public void bindModel(AppInfo appInfo, int index) {

        this.appInfo = appInfo;
        updateButton();


        if (appInfo != null && !bindListener) {
            DownLoader.getInstance().addChangeListener(this);
        }

        AppChangedReceiver.addOnAppChangeListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregistering keeps a detached view from being refreshed; a later bindModel registers it
        // again.
        DownLoader.getInstance().removeChangeListener(this);
        AppChangedReceiver.removeOnAppChangeListener(this);
    }


    @Override
    public void onChange(List<ReportStructure> reports, Long total_processed) {
        Log.e("GHL","DownLoadButton  onChange");

        updateButton();
    }

    @Override
    public void onComplete(ReportStructure report) {

    }



    /**
     * The label and the click listener are chosen together on each call, so every path that sets a
     * label also decides what the next tap does.
     */
    private void updateButton() {


        Log.e("GHL","DownLoadButton  updateButton");

        //更新 状态按钮的显示文字
        if (appInfo == null) {
            // With no model the method returns early, leaving the label and listener as they were.
            Log.e("GHL","DownLoadButton  updateButton11123");

            return;
        }




        // A null result means the package is not installed and sends control to BeforeNotInstall
        // below.
        PackageInfo packageInfo =  SystemHelper.getInstance().getAppInfo(appInfo.appPackage);

        if (packageInfo != null) {

            // When the store build is older than the installed one, the method returns with the
            // label and listener unchanged.
            if (appInfo.versionCode < packageInfo.versionCode) {
                //市场版本低于已安装版本

                Log.e("GHL", "安装低于应用市场版本禁止安装");


                return;
            }


            // Download target: the folder plus the name DownloadUtil takes from the URL; the same
            // path with "1" appended marks a download that can continue.
            String filepath = "/sdcard/log/"+ DownloadUtil.getNameFromUrl(appInfo.appFilePath);
            boolean apkStatus =  FileUtil.getInstance().isFileExist(filepath);
            // Example: store version 6, installed 5, no APK on disk, so this branch offers
            // continue or update; with the APK already on disk it goes to the install branch
            // instead.
            if (appInfo.versionCode > packageInfo.versionCode && !apkStatus) {


                String configPath = filepath + "1";

                //  更新状态
                boolean update =  FileUtil.getInstance().isFileExist(configPath);
                if(update){
                    //续传文件存在则显示继续
                    sendMessage(getContext().getString(R.string.goon));
                }else{
                    //续传文件不存在则显示更新
                    sendMessage(getContext().getString(R.string.updata));

                    Bitmap mAppIcon = appInfo.logoBitmap;
                    appInfo.logoBitmap = null;
                    appInfo.logoBitmap = mAppIcon;
                }



                    String url = appInfo.appFilePath;

                    // Keeps the last slash: a URL ending in "a/b/x.apk" gives "/x.apk", the key
                    // for the stored download flag and for setcancel.
                    String  apkName =  url.substring( url.lastIndexOf("/"));


                    button.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {

                            Log.e("GHL", "button Click 398 ");

                            boolean isDownloadNow = false;
                            // A percent or continue label means a download is running or paused,
                            // so the tap pauses or resumes instead of starting over.
                            if (button.getText().toString()
                                    .contains("%")
                                    || button.getText().toString()
                                    .contains(getContext().getString(R.string.goon))) {
                                isDownloadNow = true;
                            }

                            // The stored boolean for this file decides whether the tap pauses
                            // (true) or resumes (false).
                            isDownload = SpUtils.getBoolean(getContext(),apkName);
                            if (isDownloadNow && isDownload) {

                                // Asks DownloadUtil to cancel this file's task and shows continue
                                // so the next tap resumes.
                                DownloadUtil.get().setcancel(apkName);

                                isDownload = true;

                                sendMessage(getContext().getString(R.string.goon));
                            } else if(isDownloadNow && !isDownload){
                                // Resume path: download again into the same folder, with the same
                                // callbacks as a fresh start.
                                isDownload = false;
                                String url = appInfo.appFilePath;

                                DownloadUtil.get().download(url, "/sdcard/log/", new DownloadUtil.OnDownloadListener() {
                                    @Override
                                    public void onDownloadSuccess() {



                                        Log.e("GHL","安裝路徑  /sdcard/log/"+DownloadUtil.getNameFromUrl(url));


                                        // Install path is rebuilt from the URL the same way as
                                        // filepath above.
                                        installApk(getContext(), "/sdcard/log/"+ DownloadUtil.getNameFromUrl(url));

                                    }

                                    @Override
                                    public void onDownloading(int progress) {
                                        DecimalFormat df = new DecimalFormat("#");

                                        Bundle bundle = new Bundle();

                                        Message message = new Message();

                                        // Progress 42 becomes "42%"; MyHandler strips the sign and
                                        // shows the text, or the install label from 100 up.
                                        bundle.putString("percent", progress + "%");
                                        message.setData(bundle);

                                        myHandler.sendMessage(message);
                                    }

                                    @Override
                                    public void onDownloadFailed(String msg) {
                                        // A failure shows continue, so the next tap goes to one of
                                        // the two branches above.
                                        sendMessage(getContext().getString(R.string.goon));
                                    }
                                });
                            } else {
                                // Fresh update download; unlike BeforeNotInstall it sets no "0%"
                                // label and makes no free-space check first.
                                try {

                                    DownloadUtil.get().download(appInfo.appFilePath, "/sdcard/log/", new DownloadUtil.OnDownloadListener() {
                                        @Override
                                        public void onDownloadSuccess() {



                                            Log.e("GHL","安裝路徑更新  /sdcard/log/"+DownloadUtil.getNameFromUrl(appInfo.appFilePath));

                                            installApk(getContext(), "/sdcard/log/"+ DownloadUtil.getNameFromUrl(appInfo.appFilePath));

                                        }

                                        @Override
                                        public void onDownloading(int progress) {
                                            DecimalFormat df = new DecimalFormat("#");

                                            Bundle bundle = new Bundle();

                                            Message message = new Message();

                                            bundle.putString("percent", progress + "%");
                                            message.setData(bundle);

                                            myHandler.sendMessage(message);
                                        }

                                        @Override
                                        public void onDownloadFailed(String msg) {
                                            Log.e("GHL","下载失败");
                                            sendMessage(getContext().getString(R.string.goon));
                                        }
                                    });

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }


                        }
                    });






            }else {
                Log.e("GHL","DownloadButton 236");

                if (appInfo.versionCode > packageInfo.versionCode) {
                    Log.e("GHL","DownloadButton 236");
                }else{
                    Log.e("GHL","DownloadButton 241");
                }

                // Reached when the store version is not newer, or when the APK is already on disk;
                // the label becomes install.
                Bundle bundle = new Bundle();

                Message message = new Message();

                bundle.putString("percent", getContext().getString(R.string.install));

                message.setData(bundle);

                myHandler.sendMessage(message);


                //已安装
                button.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                        Log.e("GHL","DownloadButton 666");

                        // Installs the file computed above; installApk itself handles a missing or
                        // wrong-sized file.
                        installApk(getContext(), filepath);
                    }
                });
            }


            // Equal versions first pass through the install branch above, then this block replaces
            // both: for 5 and 5, the install label is queued and then the open label, so open ends
            // up on the button, and this listener replaces the install one.
            if(appInfo.versionCode == packageInfo.versionCode){



                Bundle bundle = new Bundle();

                Message message = new Message();

                bundle.putString("percent",getContext().getString(R.string.open));

                message.setData(bundle);

                myHandler.sendMessage(message);

                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e("GHL","DownloadButton 777");

                        try {

                            // Any failure to get or start the launch intent is caught and ignored,
                            // so the tap does nothing.
                            Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(appInfo.appPackage);

                            getContext().startActivity(intent);
                        }catch (Exception e){

                        }

                    }
                });
            }

        } else {//未安装

            BeforeNotInstall();


        }



    }


    /**
     * 安装App
     *
     * @param context  上下文
     * @param filePath 文件路径
     */
    public  void installApk(Context context, String filePath){
        // A null path or one without ".apk" does nothing, and no refresh is scheduled.
        if (filePath == null || !filePath.contains(".apk")){


        }else{

            // Callers pass "/sdcard/log/" plus a name, and that prefix is 12 characters, so
            // substring(12) is the bare file name, e.g. "x.apk".
            SpUtils.putLong(getContext(), filePath.substring(12), 0l);
            Log.e("GHL","install "+filePath.substring(12)+" 设置为0");

            File file = new File(filePath);



            // The file length must equal the size stored under "size" plus the file name;
            // File.length is 0 for a missing file, so a missing APK normally fails here.
            if (file.length() != SpUtils.getLong(context,"size"+ filePath.substring(12))){
                sendMessage("errmsg:The installation package is incomplete, please download again");
                file.delete();
                // Deleting the marker too makes the next refresh offer download instead of
                // continue.
                new File(filePath + "1").delete();

            }else{
                if (file.exists()) {

                    // The install runs off the calling thread.
                    ThreadPoolFactory.getNormalPool().execute(new Runnable() {
                        @Override
                        public void run() {

                            Log.e("GHL","inspath=" + "/sdcard/log/"+ DownloadUtil.getNameFromUrl(appInfo.appFilePath));

                            // Records which file name belongs to this package.
                            SpUtils.putString(AppStoreApplication.getContext(), appInfo.appPackage, DownloadUtil.getNameFromUrl(appInfo.appFilePath));
                            // Installs from the path rebuilt from appInfo, not from the filePath
                            // argument.
                            SilentInstallApk.silentInstallApk("/sdcard/log/"+ DownloadUtil.getNameFromUrl(appInfo.appFilePath), appInfo.appPackage);
                        }

                    });
                }

                Log.e("GHL","DownloadButton: install 422");


                // Re-checks the state after five seconds, on the view's own thread, so the label
                // can move to open once the install has completed.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateButton();
                    }
                }, 5000L);


            }


        }
    }


    /**
     * 非安装状态下的  状态
     *
     */
    private void BeforeNotInstall(){

        Log.e("GHL","BeforeNotInstall");
        // Same download and marker paths as in updateButton.
        String filepath = "/sdcard/log/"+ DownloadUtil.getNameFromUrl(appInfo.appFilePath);
        boolean onlyManualinstall =  FileUtil.getInstance().isFileExist(filepath);
        // An APK already on disk for an uninstalled app is offered for install without downloading
        // again.
        if(onlyManualinstall){
            Bundle bundle = new Bundle();

            Message message = new Message();

            bundle.putString("percent", getContext().getString(R.string.install));

            message.setData(bundle);

            myHandler.sendMessage(message);



            button.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Log.e("GHL","DownloadButton 999");

                    installApk(getContext(),filepath);
                }
            });
        }else{



            // The "1" marker means a partial download exists, so continue is offered instead of
            // download.
            boolean goon =  FileUtil.getInstance().isFileExist(filepath+"1");
            if(goon){
                sendMessage(getContext().getString(R.string.goon));
            }else{
                sendMessage(getContext().getString(R.string.download));
            }

            //未安装

            button.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    try {


                        Log.e("GHL","button Click 403");

                        boolean isDownloadNow = false;
                        if (button.getText().toString()
                                .contains("%")
                                || button.getText().toString()
                                .contains(getContext().getString(R.string.goon))) {
                            isDownloadNow = true;
                        }


                        String url = appInfo.appFilePath;

                       // Same slash-prefixed key as in updateButton, e.g. "/x.apk".
                       String  apkName =  url.substring( url.lastIndexOf("/"));
                        isDownload = SpUtils.getBoolean(getContext(),apkName);

                        Log.e("GHL","isDownloadNow： "+isDownloadNow);
                        Log.e("GHL","isDownload： "+apkName+"="+isDownload);


                        // Same three-way choice as the update listener: pause, resume, or start
                        // fresh.
                        if (isDownloadNow && isDownload) {

                            Log.e("GHL","button Click 355 ");

                            DownloadUtil.get().setcancel( apkName);

                            isDownload = true;

                            sendMessage(getContext().getString(R.string.goon));

                        } else if(isDownloadNow && !isDownload){
                            Log.e("GHL","button Click 353 ");
                            isDownload = false;
                            String appPath = appInfo.appFilePath;

                            DownloadUtil.get().download(appPath, "/sdcard/log/", new DownloadUtil.OnDownloadListener() {
                                @Override
                                public void onDownloadSuccess() {



                                    Log.e("GHL","安裝路徑  /sdcard/log/"+DownloadUtil.getNameFromUrl(appPath));


                                    installApk(getContext(), "/sdcard/log/"+DownloadUtil.getNameFromUrl(appPath));

                                }

                                @Override
                                public void onDownloading(int progress) {
                                    DecimalFormat df = new DecimalFormat("#");

                                    Bundle bundle = new Bundle();

                                    Message message = new Message();

                                    bundle.putString("percent", progress + "%");
                                    message.setData(bundle);

                                    myHandler.sendMessage(message);
                                }

                                @Override
                                public void onDownloadFailed(String msg) {
                                    sendMessage(getContext().getString(R.string.goon));
                                }
                            });
                        } else {

                            // With the install label showing, a tap here does nothing.
                            if (!button.getText().toString().contains(getContext().getString(R.string.install)))
                            {
                                isDownload = false;

                                Log.e("GHL","button Click 365");

                                DecimalFormat df = new DecimalFormat("#");

                                Bundle bundle = new Bundle();

                                Message message = new Message();

                                // Showing "0%" at once makes later taps take the pause or resume
                                // branches, because the label now contains a percent sign.
                                bundle.putString("percent", "0%");
                                message.setData(bundle);

                                myHandler.sendMessage(message);


                                Bitmap mAppIcon = appInfo.logoBitmap;
                                appInfo.logoBitmap = null;


                                // A null appSize throws when unboxed in the comparison below and
                                // is caught at the end of this listener.
                                Long size = appInfo.appSize;


                                long availableSize = Utils.getSDAvailableSize(getContext());

                                // The download starts only if the app's size is below the free
                                // space Utils reports; otherwise a toast is shown and the label
                                // stays at "0%".
                                if (size < availableSize) {



                                    String appPath = appInfo.appFilePath;

                                    DownloadUtil.get().download(appPath, "/sdcard/log/", new DownloadUtil.OnDownloadListener() {
                                        @Override
                                        public void onDownloadSuccess() {



                                            Log.e("GHL","安裝路徑  /sdcard/log/"+ DownloadUtil.getNameFromUrl(appPath));


                                            installApk(getContext(), "/sdcard/log/"+ DownloadUtil.getNameFromUrl(appPath));

                                        }

                                        @Override
                                        public void onDownloading(int progress) {
                                            DecimalFormat df = new DecimalFormat("#");

                                            Bundle bundle = new Bundle();

                                            Message message = new Message();

                                            bundle.putString("percent", progress + "%");
                                            message.setData(bundle);

                                            myHandler.sendMessage(message);
                                        }

                                        @Override
                                        public void onDownloadFailed(String msg) {
                                            sendMessage(getContext().getString(R.string.goon));
                                        }
                                    });
                                } else {
                                    Toast.makeText(getContext(), R.string.out_of_space_memory,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }


                        }
                    }catch (Exception e) {
                        // Any exception in the tap handler is only logged.
                        Log.e("wwwwww", e.toString());
                    }
                }
            });
        }
    }


    /**
     * Turns each "percent" string into button text or a toast, on the looper it was built with.
     */
    class  MyHandler extends Handler{
        public MyHandler() {
            super();
        }

        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // The "percent" key carries any label, not only percentages.
            String precent = msg.getData().getString("percent");

            if (precent.contains("%")) {
                // Drops the final character, the percent sign: "42%" parses to 42.
                long progress = Long.parseLong(precent.substring(0
                        , precent.length() - 1));

                // At 100 or more the handler thread pauses 50 ms, then shows install instead of
                // the number.
                if (progress >= 100) {
                    SystemClock.sleep(50);



                    button.setText(getContext().getString(R.string.install));
                } else {
                    button.setText(precent);
                }
            } else if (precent.equals(getContext().getString(R.string.download_failed))) {
                // The download_failed label shows a cancel toast, resets the label to download and
                // empties the whole download folder, not just this app's file.
                Toast.makeText(getContext(),
                        getContext().getString(R.string.canceldown), Toast.LENGTH_SHORT).show();
                button.setText(getContext().getString(R.string.download));

                FileUtil.getInstance().delAllFile("/sdcard/log/");

            } else if (precent.equals(getContext().getString(R.string.goon))) {
                button.setText(getContext().getString(R.string.goon));
            }else if(precent.contains("errmsg:")) {
                // Error text starts with "errmsg:"; it is shown as a long toast and the label is
                // left unchanged.
                Toast.makeText(getContext(),
                        precent, Toast.LENGTH_LONG).show();
            }else {
                // Any other label, such as open, install or update, is shown as is.
                button.setText(precent);
            }
        }
    }


    /**
     * Wraps a label in the Bundle form MyHandler reads, so updates from any thread reach the
     * button through the handler.
     */
    private void sendMessage(String percent){

        Bundle bundle = new Bundle();

        Message message = new Message();

        bundle.putString("percent",percent);

        message.setData(bundle);

        myHandler.sendMessage(message);
    }







}
