/*
 * Offers an update for one installed app, downloads its package in the background and installs it
 * silently. The update button queues a pool task that downloads installedAppInfo.downloadUrl into
 * /sdcard/log/. Progress is posted through MyHandler, so the text view changes on the thread that
 * built the dialog. On success, a second pool task records the package in GlobalConstants and runs
 * SilentInstallApk on the saved file. isDownLoading is shared by all these paths to block a second
 * download while one is running.
 */
package com.example.appstore.appstore.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.example.appstore.appstore.R;
import com.example.appstore.appstore.model.GlobalConstants;
import com.example.appstore.appstore.model.InstalledAppInfo;
import com.example.appstore.appstore.utils.DownloadUtil;
import com.example.appstore.appstore.utils.SilentInstallApk;
import com.example.appstore.appstore.utils.ThreadPoolFactory;

/**
 * Describe :自定义的版本更新提示对话框
 */
public class UpdateVersionShowDialog extends Dialog {
    private static final String TAG = "UpdateVersionShowDialog";
    private View view;
    /**
     * Created together with the dialog, so it uses the Looper of the constructing thread; the
     * dialog must be built on a thread that has a Looper.
     */
    private MyHandler myHandler = new MyHandler();
    /**
     * 开始下载
     */
    public boolean isDownLoading = false;
    public TextView tv_title;
    public TextView tv_content;
    public Button bt_cancel;
    public Button bt_update;
    public String taskId, updatePolicy;
    public InstalledAppInfo installedAppInfo;

    public UpdateVersionShowDialog(Context context, InstalledAppInfo installedAppInfo) {
        super(context);
        this.installedAppInfo = installedAppInfo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = View.inflate(getContext(), R.layout.dialog_appupdata, null);
        setContentView(view);
        tv_title = (TextView) view.findViewById(R.id.tv_title);
        tv_content = (TextView) view.findViewById(R.id.tv_content);
        bt_cancel = (Button) view.findViewById(R.id.bt_cancel);
        bt_update = (Button) view.findViewById(R.id.bt_update);

        // initData writes to tv_title and tv_content, so it must run after the findViewById calls.
        initData();
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isDownLoading = false;
                dismiss();
            }
        });
        bt_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //如果是正在下载 则返回
                if (isDownLoading) {
                    return;
                }
                // The flag is set on the clicking thread before the task is queued, so a quick
                // second click sees true and returns.
                isDownLoading = true;

                //Threadpool
                ThreadPoolFactory.getNormalPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        final String appFilePath = installedAppInfo.downloadUrl;
                        // Splits the package name at its last dot for logging: com.foo.app gives
                        // com.foo and app. A name without a dot makes lastIndexOf return -1, so
                        // the first substring throws and the task ends before any download starts.
                        String fileName = installedAppInfo.appPackageName.substring(0, installedAppInfo.appPackageName.lastIndexOf("."));
                        String extension = installedAppInfo.appPackageName.substring(installedAppInfo.appPackageName.lastIndexOf(".") + 1);
                        Log.e("JPushappFilePath", appFilePath);
                        Log.e("JPushsubstring", fileName);
                        Log.e("JPushsubstring1", extension);

                        // The install step rebuilds this directory plus
                        // getNameFromUrl(appFilePath), so both places must produce the same file
                        // path.
                        DownloadUtil.get().download(appFilePath, "/sdcard/log/", new DownloadUtil.OnDownloadListener() {
                            @Override
                            public void onDownloadSuccess() {
                                Log.e("GHL", "安裝路徑  /sdcard/log/" + DownloadUtil.getNameFromUrl(appFilePath));
                                // Installation runs as a separate pool task and clears
                                // isDownLoading only after SilentInstallApk returns, so the update
                                // button stays blocked during installation too; the package name
                                // is stored in GlobalConstants before the install call.
                                ThreadPoolFactory.getNormalPool().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        GlobalConstants.appPackageName = installedAppInfo.appPackage;
                                        SilentInstallApk.silentInstallApk("/sdcard/log/" + DownloadUtil.getNameFromUrl(appFilePath), installedAppInfo.appPackage);
                                        isDownLoading = false;
                                    }
                                });
                            }

                            @Override
                            public void onDownloading(int progress) {
                                // Progress is sent as text such as 42%, which MyHandler formats.
                                sendMessage(progress + "%");
                            }

                            @Override
                            public void onDownloadFailed(String msg) {
                                // Clearing the flag lets the user press update again to retry.
                                isDownLoading = false;
                            }
                        });

                    }
                });
            }
        });
    }

    @Override
    public void dismiss() {
        // Every close path, including cancel and dialogDismiss, goes through here and clears the
        // flag, so a dialog shown again accepts a new update click.
        isDownLoading = false;
        super.dismiss();
    }

    public void dialogDismiss() {
        this.isDownLoading = false;
        dismiss();
    }

    public void initData() {
        tv_title.setText(getContext().getString(R.string.applications_update) + ":" + installedAppInfo.appName);
        tv_content.setText(getContext().getString(R.string.isupdate));
    }


    /**
     * Wraps the text in a Bundle under the key percent, which is the key handleMessage reads;
     * sending it through myHandler moves the UI change onto that handler's Looper thread.
     */
    private void sendMessage(String percent) {
        Bundle bundle = new Bundle();
        Message message = new Message();
        bundle.putString("percent", percent);
        message.setData(bundle);
        myHandler.sendMessage(message);
    }

    class MyHandler extends Handler {
        public MyHandler() {
            super();
        }

        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            String percent = data.getString("percent");
            // Text containing % is shown after the update_now label, so 42% becomes that label, a
            // colon and 42%; any other text replaces the content as it is.
            if (percent.contains("%")) {
                Long.parseLong(percent.substring(0, percent.length() - 1));
                tv_content.setText(getContext().getString(R.string.update_now) + ":" + percent);
            } else {
                tv_content.setText(percent);
            }
        }
    }

}
