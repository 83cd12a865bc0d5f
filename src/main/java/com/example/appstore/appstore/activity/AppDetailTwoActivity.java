/*
 * Shows an app's details from the InstalledAppInfo under the AppInfo extra and sets up one button
 * around the app's DownLoader task. onCreate requests external storage write permission, registers
 * for DownLoader changes, fills the views, then calls onClick once directly to choose the button's
 * state. The state depends on whether the package is installed (getAppInfo) and whether DownLoader
 * already holds a task for the package. The options are open, download, goon for a paused task,
 * install for a finished one, or a percentage that pauses the task on tap. Starting a download
 * closes the screen. onChange forwards reports for the remembered taskid to MyHandler.
 */
package com.example.appstore.appstore.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.renvenix.Downloader.DownLoader;
import app.renvenix.Downloader.DownloadListener;
import app.renvenix.Permissions.Permissions;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.example.appstore.appstore.R;
import com.example.appstore.appstore.model.AppInfo;
import com.example.appstore.appstore.model.InstalledAppInfo;
import com.lorlelia.majid.report.ReportStructure;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 应用详情界面   并且进行下载
 * */

public class AppDetailTwoActivity extends Activity implements DownloadListener, View.OnClickListener {
    private Button button;
    /**
     * Request code passed to DownLoader.installApk in the finished-task state.
     */
    private static int   requestcode = 100;
    private ImageView logo;

    /**
     * 保存下载返回的taskid
     * */
    private int taskid = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_detail_two);
        //进行权限申请
        List<String> permissions=new ArrayList<>();
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Permissions.request(AppDetailTwoActivity.this, permissions, 123);

        // getExtras() must be non-null and hold AppInfo. Every view setup below reads from it.
        InstalledAppInfo params = (InstalledAppInfo) getIntent().getExtras().getSerializable("AppInfo");

        Log.d("AppDetailActivity", JSON.toJSONString(params));
        // This registration is paired with removeChangeListener in onDestroy.
        DownLoader.getInstance().addChangeListener(this);
        TextView appnameTV = (TextView) findViewById(R.id.appname);
        appnameTV.setText(params.appName);
        TextView appintroTV = (TextView) findViewById(R.id.appintro);
        appintroTV.setText(params.appDesc);
        DecimalFormat df = new DecimalFormat("#.#");
        // Same byte-to-megabyte label as the size field, for example 5,767,168 bytes shows 5.5M.
        double size = params.appSize/1024.0/1024.0;
        ((TextView)findViewById(R.id.tv_app_size)).setText(df.format(size)+"M");

        TextView appcompanyTV = (TextView) findViewById(R.id.appcompany);
        appcompanyTV.setText(params.appManufacturers);

        // A missing count is shown as 0.
        if (params.counts == null) {
            TextView appcatogoryTV = (TextView) findViewById(R.id.appcatogory);
            appcatogoryTV.setText(params.appType + "(" + "0" + ")");
        } else {
            TextView appcatogoryTV = (TextView) findViewById(R.id.appcatogory);
            appcatogoryTV.setText(params.appType + "(" + params.counts + ")");
        }
        logo = (ImageView) findViewById(R.id.logo);
        RecyclerView imageSlider = (RecyclerView) findViewById(R.id.screenshotslider);
        LinearLayoutManager linearLayoutManagerimg = new LinearLayoutManager(this);
        linearLayoutManagerimg.setOrientation(LinearLayoutManager.HORIZONTAL);
        imageSlider.setLayoutManager(linearLayoutManagerimg);
        ImageSlider adapter = new ImageSlider(params);
        imageSlider.setAdapter(adapter);

        Glide.with(this).load(params.appLogo).error(R.drawable.android).into(logo);

        button = (Button) findViewById(R.id.update);
        // The button's own listener is never set to this activity. Calling onClick here runs the
        // state selection once, and each branch either acts at once or binds its own listener.
        onClick(button);
    }

    private MyHandler handler = new MyHandler();

    /**
     * Screenshot strip with one item per appImgs() entry. These items have no click action.
     */
    public class ImageSlider extends RecyclerView.Adapter<ImageSlider.ViewHolder> {

        private ArrayList<Bitmap> images;
        private AppInfo params;

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView image;

            public ViewHolder(View itemView) {
                super(itemView);
                image = (ImageView) itemView.findViewById(R.id.screenshot);
            }
        }

        public ImageSlider(InstalledAppInfo params) {
            this.params = params;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View imageItem = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.screenshotitem, viewGroup, false);
            return new ViewHolder(imageItem);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i) {
            Glide.with(AppDetailTwoActivity.this).load(this.params.appImgs()[i]).into(viewHolder.image);
        }

        @Override
        public int getItemCount() {
            return this.params.appImgs().length;
        }

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        DownLoader.getInstance().removeChangeListener(this);
    }

    @Override
    public void onComplete(ReportStructure r) {


    }
    @Override
    public void onChange(List<ReportStructure> list, Long aLong) {
        Log.d("emiya",JSON.toJSONString(list));
        // Only reports whose id equals the remembered taskid post a message, each carrying action
        // -1.
        for (ReportStructure rs : list) {
            if (rs.id == taskid) {
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putInt("action", -1);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }

    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.update){
            final InstalledAppInfo params = (InstalledAppInfo) getIntent().getExtras().getSerializable("AppInfo");
            PackageInfo packageInfo = getAppInfo(params.appPackage);
            // The existing DownLoader task for this package is looked up by appPackage. It is null
            // when none is known.
            final ReportStructure reportStructure = DownLoader.getInstance().singleEntityStatus(params.appPackage);
            // An installed package with no task either updates at once or offers open. Every other
            // case, including an installed package that has a task, falls to the task-state checks
            // below.
            if (packageInfo != null && reportStructure==null) {
                // onCreate calls this method directly, so a higher version code in the extras
                // starts the download as soon as the screen opens, and the activity then finishes.
                if(params.versionCode > packageInfo.versionCode) {
                    try {
                        Bitmap tempLogoBitmap = params.logoBitmap;
                        params.logoBitmap=null;
                        // appPackageName is split at its last dot into name and extension. For
                        // example, game.apk gives game and apk. The logo bitmap is detached only
                        // for the duration of this call.
                        taskid = DownLoader.getInstance().download(params.appFilePath, params.appPackageName.substring(0, params.appPackageName.lastIndexOf(".")), params.appPackage, params.appPackageName.substring(params.appPackageName.lastIndexOf(".") + 1), params,true,false);
                        // The bitmap is restored after a successful call. On IOException, both
                        // this line and finish are skipped, so the bitmap stays null and the
                        // screen stays open.
                        params.logoBitmap=tempLogoBitmap;
                        AppDetailTwoActivity.this.finish();
                    } catch (IOException e) {

                    }

                }
                else{
                    // The installed version is current or newer, so the button offers open.
                    final Button btndetails = (Button) findViewById(R.id.update);
                    btndetails.setText(R.string.open);
                    button.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            try{
                                Intent intent = AppDetailTwoActivity.this.getPackageManager().getLaunchIntentForPackage(params.appPackage);
                                startActivity(intent);
                            }
                            catch(Exception e){

                            }

                        }
                    });
                }

            }
            else{
                if(reportStructure!=null) {
                    // Remembering the existing task lets onChange match its reports.
                    taskid = reportStructure.id;
                }
                if(reportStructure==null) {
                    // No task and no current install: tapping starts a fresh download, differing
                    // from the update call only in the last flag, then closes the screen. An
                    // IOException is ignored and the screen stays.
                    button.setText(R.string.download);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                taskid = DownLoader.getInstance().download(params.appFilePath, params.appPackageName.substring(0, params.appPackageName.lastIndexOf(".")), params.appPackage, params.appPackageName.substring(params.appPackageName.lastIndexOf(".") + 1), params, true,true);
                                AppDetailTwoActivity.this.finish();
                            } catch (IOException e) {

                            }

                        }
                    });
                    return;
                }
                // For a paused task, tapping resumes the same task by id.
                if(reportStructure.state==DownLoader.TASK_PUASED){
                    final Button btndetails = (Button) findViewById(R.id.update);
                    btndetails.setText(R.string.goon);
                    button.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            try {
                                DownLoader.getInstance().startDownload(reportStructure.id);
                            } catch (IOException e) {

                            }
                        }
                    });
                    return;
                }
                // For a finished task, tapping asks DownLoader to install from the folder it
                // reports via getDir on external storage. A toast appears when installApk returns
                // false.
                if(reportStructure.state==DownLoader.TASK_END){
                    Button btndetails = (Button) findViewById(R.id.update);
                    btndetails.setText(R.string.install);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!DownLoader.getInstance().installApk(AppDetailTwoActivity.this, requestcode, Environment.getExternalStorageDirectory() + "/" + DownLoader.getInstance().getDir(), params.appPackageName)) {
                                Toast.makeText(getApplicationContext(), AppDetailTwoActivity.this.getString(R.string.no_file), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    return;
                }
                // Any other task state is treated as in progress. The label shows the percent with
                // DecimalFormat's default half-even rounding, for example 42.6 shows 43%. Tapping
                // pauses the task.
                Button btndetails = (Button) findViewById(R.id.update);
                DecimalFormat df=new DecimalFormat("#");
                btndetails.setText(df.format(reportStructure.percent) + "%");
                button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        DownLoader.getInstance().pauseDownload(reportStructure.id);

                    }
                });
            }
        }
    }

    /**
     * 获得包信息
     * */
    private PackageInfo getAppInfo(String packageName) {
        // NameNotFoundException yields null, which onClick reads as the package not being
        // installed.
        try {
            return getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return null;
    }

    /**
     * Receives the action -1 messages that onChange posts for the remembered task, logs each one
     * and reads back the action value.
     */
    private class MyHandler extends Handler {
        public MyHandler() {
        }

        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.d("MyHandler", "handleMessage......");
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            int action = bundle.getInt("action");
        }

    }


}
