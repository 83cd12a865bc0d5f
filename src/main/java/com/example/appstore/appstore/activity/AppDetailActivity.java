/*
 * Shows one app's details from the InstalledAppInfo passed under the AppInfo extra, and drives a
 * single action button through download, install, update and open states. updateButton picks the
 * state from two facts: whether the package is installed, and whether its package file already
 * sits in /sdcard/log/. It then sets the label and binds a matching click listener. Every label
 * change goes through MySendMessage to MyHandler, so button actions and download progress
 * callbacks share one path. That path also turns a failed or cancelled download into deleting the
 * partial files. updateButton runs again on resume, on DownLoader change events and after each
 * install attempt.
 */
package com.example.appstore.appstore.activity;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.renvenix.Activity.Activity;
import app.renvenix.Downloader.DownLoader;
import app.renvenix.Downloader.DownloadListener;
import app.renvenix.SystemHelper.SystemHelper;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.example.appstore.appstore.R;
import com.example.appstore.appstore.model.AppInfo;
import com.example.appstore.appstore.model.InstalledAppInfo;
import com.example.appstore.appstore.utils.DownloadUtil;
import com.example.appstore.appstore.utils.FileUtil;
import com.example.appstore.appstore.utils.Utils;
import com.lorlelia.majid.report.ReportStructure;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Several methods read the AppInfo extra again rather than keeping it in a field. The button and
 * logo fields are set in onCreate before updateButton first runs, and every later use of button
 * relies on that.
 */
public class AppDetailActivity extends Activity implements DownloadListener {
    private Button button;
    private ImageView logo;
    /**
     * The handler is built along with the activity, so it uses the looper of the thread that
     * constructs it. Labels sent from download callbacks are therefore applied on that thread.
     */
    private MyHandler handler = new MyHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_detail);
        final ArrayList<Bitmap> pics = new ArrayList<>();
        // getExtras() must not be null here. The rest of onCreate also assumes a non-null AppInfo.
        InstalledAppInfo params = (InstalledAppInfo) getIntent().getExtras().getSerializable("AppInfo");
        Log.e("GHL","AppDetailActivity 80: "+JSON.toJSONString(params));
        TextView appnameTV = (TextView) findViewById(R.id.appname);
        appnameTV.setText(params.appName);
        TextView appintroTV = (TextView) findViewById(R.id.appintro);
        appintroTV.setText(params.appDesc);

        DecimalFormat df = new DecimalFormat("#.#");
        // Bytes become megabytes with at most one decimal. For example, 5,767,168 bytes gives 5.5
        // and the label 5.5M.
        double size = params.appSize/1024.0/1024.0;
        ((TextView)findViewById(R.id.tv_app_size)).setText(df.format(size)+"M");

        // A missing count is shown as 0 inside the parentheses after the type.
        if (params.counts == null) {
            TextView appcatogoryTV = (TextView) findViewById(R.id.appcatogory);
            appcatogoryTV.setText(params.appType + "(" + "0" + ")");
        } else {
            TextView appcatogoryTV = (TextView) findViewById(R.id.appcatogory);
            appcatogoryTV.setText(params.appType + "(" + params.counts + ")");
        }
        logo = (ImageView) findViewById(R.id.logo);
        TextView verTV = ((TextView)findViewById(R.id.appversion));
        verTV.setText(params.versionNumber);
        button =(Button) findViewById(R.id.install);
        RecyclerView imageSlider = (RecyclerView) findViewById(R.id.screenshotslider);
        LinearLayoutManager linearLayoutManagerimg = new LinearLayoutManager(this);
        linearLayoutManagerimg.setOrientation(LinearLayoutManager.HORIZONTAL);
        imageSlider.setLayoutManager(linearLayoutManagerimg);
        ImageSlider adapter = new ImageSlider(params);
        imageSlider.setAdapter(adapter);
        // The bundled android drawable is shown when the logo fails to load.
        Glide.with(this).load(params.appLogo).error(R.drawable.android).into(logo);
        // This sets the first button state, so the button and views it uses must already be found
        // above.
        updateButton();

        // This listener only logs progress. The button label is driven by the per-download
        // listeners bound in updateButton.
        DownloadUtil.get().SetAppDetailDownListener(new DownloadUtil.OnAppDetailDownloadListener() {
            @Override
            public void onDownloadSuccess() {

            }

            @Override
            public void onDownloading(int progress) {
                Log.e("GHL","AppDetailActivity progress: "+progress);
            }

            @Override
            public void onDownloadFailed() {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DownLoader.getInstance().removeChangeListener(this);
    }


    /**
     * Horizontal screenshot strip with one item per entry of params.appImgs(), each loaded with
     * Glide. Tapping an item opens ImageActivity with that entry under the shared extra.
     */
    public class ImageSlider extends RecyclerView.Adapter<ImageSlider.ViewHolder> {

        private ArrayList<Bitmap> images;
        private AppInfo params;
        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView image;
            public ViewHolder(View itemView) {
                super(itemView);
                image = (ImageView)itemView.findViewById(R.id.screenshot);
            }
        }

        public ImageSlider(AppInfo params) {
            this.params = params;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View imageItem = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.screenshotitem, viewGroup, false);
            return new ViewHolder(imageItem);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, final int i) {
            Glide.with(AppDetailActivity.this).load(this.params.appImgs()[i]).into(viewHolder.image);
            // i is final so this listener reads the entry for the position bound at this moment. A
            // recycled view gets a new listener when it is bound again.
            viewHolder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(AppDetailActivity.this,ImageActivity.class);
                    ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation((android.app.Activity) v.getContext(),
                            v,
                            "sharedView");
                    Bundle bundle = options.toBundle();
                    intent.putExtra("shared", params.appImgs()[i]);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count follows the appImgs() length, so an empty array shows no screenshots.
            return this.params.appImgs().length;
        }

    }
    private static int   requestcode = 100;


    @Override
    public void onComplete(ReportStructure r) {

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode,Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("emiya",String.valueOf(requestCode));
        Log.d("emiya",String.valueOf(resultCode));
    }

    private int taskid = -1;

    @Override
    public void onChange(List<ReportStructure> list, Long aLong) {
        // Any DownLoader change, for any task, re-evaluates the button state.
        updateButton();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Re-evaluating on each return to the screen picks up installs, removals or file changes
        // made elsewhere, such as by the system installer.
        updateButton();
    }

    /**
     * Neither package nor file gives download. File only gives install. Package only gives open
     * when the version codes match, or update otherwise. Both give install when the codes differ,
     * or open when they match. Each branch replaces the click listener, so only the listener from
     * the latest call is active.
     */
    public void updateButton(){

        final InstalledAppInfo params = (InstalledAppInfo) getIntent().getExtras().getSerializable("AppInfo");
        if(params==null){
            return;
        }
        PackageInfo packageInfo = SystemHelper.getInstance().getAppInfo(params.appPackage);
        // The same folder and URL-derived name are used by the download branches below, so a
        // finished download is found here on the next call.
        final String filePath ="/sdcard/log/"+ DownloadUtil.getNameFromUrl(params.appFilePath);
        boolean isfileExist=FileUtil.getInstance().isFileExist(filePath);
        if(packageInfo==null && !isfileExist) {
            Log.e("GHL","AppDetailActivity  upButton: 无安装应用 无安装文件 ");
            MySendMessage(getString(R.string.download));
                button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        try{
                            // A label containing % means a download started from this screen is
                            // running. Tapping cancels it, and the goon message makes MyHandler
                            // delete the partial files and call updateButton again.
                            if(button.getText().toString().contains("%")){
                                DownloadUtil.get().setcancel();
                                MySendMessage(getString(R.string.goon));
                            }
                            else{
                                // 0% is shown at once, which also makes the % check above treat
                                // the download as running.
                                MySendMessage("0%");
                                Bitmap tempLogoBitmap = params.logoBitmap;
                                params.logoBitmap=null;
                                Long appsize=params.appSize;
                                long sdsize =Utils.getSDAvailableSize(AppDetailActivity.this);
                                final String path="/sdcard/log/";
                                // The download runs only when the package size is strictly below
                                // the free space reported by Utils.getSDAvailableSize. Otherwise
                                // only a toast is shown.
                                if(appsize<sdsize){
                                    final String url =  params.appFilePath;
                                    DownloadUtil.get().download(url, path, new DownloadUtil.OnDownloadListener() {
                                        @Override
                                        public void onDownloadSuccess() {
                                            // The finished file is handed to installApk, which
                                            // also refreshes the button.
                                            installApk(AppDetailActivity.this,path+ DownloadUtil.getNameFromUrl(url));
                                        }

                                        @Override
                                        public void onDownloading(int progress) {
                                            // Progress reaches MyHandler as text such as 42%. A
                                            // value of 100 or more turns the label into install.
                                            MySendMessage(progress+"%");
                                        }

                                        @Override
                                        public void onDownloadFailed(String msg) {
                                            // Sending the download_failed text makes MyHandler
                                            // show a toast, reset the label to download and delete
                                            // the partial files.
                                            MySendMessage(getString(R.string.download_failed));
                                        }
                                    });

                                }
                                else{
                                    Toast.makeText(AppDetailActivity.this,R.string.out_of_space_memory,Toast.LENGTH_SHORT).show();
                                }
                            }
                        }catch (Exception e){
                            Log.e("wwwwww",e.toString());
                        }
                    }
                });
                return;

        }else if(packageInfo==null && isfileExist)    {
                Log.e("GHL","AppDetailActivity  upButton: 无安装应用 有安装文件 ");
                MySendMessage(getString(R.string.install));
                button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        installApk(AppDetailActivity.this,filePath);



                    }
                });
                return;
            }else if(packageInfo!=null && !isfileExist){
                // params.versionCode is unboxed for this comparison. Equal codes give open. Any
                // other value, higher or lower, offers update.
                if(packageInfo.versionCode == params.versionCode){
                    //status ready open app
                    MySendMessage(getString(R.string.open));
                    button.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            try{
                                // Any exception from resolving or starting the launch intent is
                                // swallowed, so a failed launch leaves the screen unchanged.
                                Intent intent = AppDetailActivity.this.getPackageManager().getLaunchIntentForPackage(params.appPackage);
                                startActivity(intent);
                            }
                            catch(Exception e){

                            }

                        }
                    });
                    return;
                }
                else {
                    //status ready update
                    MySendMessage(getString(R.string.update));
                    Log.e("GHL","AppDetailActivity  upButton: 有安装应用 无安装文件 更新使用");
                    // This uses the same cancel-or-download flow as the download state. The new
                    // package goes into /sdcard/log/ and is passed to installApk on success.
                    button.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            try{
                                if(button.getText().toString().contains("%")){
                                    DownloadUtil.get().setcancel();
                                    MySendMessage(getString(R.string.goon));
                                }
                                else{
                                    MySendMessage("0%");
                                    Bitmap tempLogoBitmap = params.logoBitmap;
                                    params.logoBitmap=null;
                                    Long appsize=params.appSize;
                                    long sdsize =Utils.getSDAvailableSize(AppDetailActivity.this);
                                    final String path="/sdcard/log/";
                                    if(appsize<sdsize){
                                        final String url =  params.appFilePath;
                                        DownloadUtil.get().download(url, path, new DownloadUtil.OnDownloadListener() {
                                            @Override
                                            public void onDownloadSuccess() {
                                                installApk(AppDetailActivity.this,path+ DownloadUtil.getNameFromUrl(url));
                                            }

                                            @Override
                                            public void onDownloading(int progress) {
                                                MySendMessage(progress+"%");
                                            }

                                            @Override
                                            public void onDownloadFailed(String msg) {
                                                MySendMessage(getString(R.string.download_failed));
                                            }
                                        });

                                    }
                                    else{
                                        Toast.makeText(AppDetailActivity.this,R.string.out_of_space_memory,Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }catch (Exception e){
                                Log.e("wwwwww",e.toString());
                            }
                        }
                    });
                    return;
                }
            }else {
                // With both package and file present, a version mismatch offers to install the
                // file. A match offers open and leaves the file in place.
                if(packageInfo.versionCode != params.versionCode.longValue()){
                    Log.e("GHL","AppDetailActivity  upButton: 有安装应用 有安装文件 安装");
                    //status ready install app
                    MySendMessage(getString(R.string.install));
                    button.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            installApk(AppDetailActivity.this,filePath);
                        }
                    });
                    return;
                }
                else{
                    //status ready open app
                    MySendMessage(getString(R.string.open));
                    button.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            try{
                                Intent intent = AppDetailActivity.this.getPackageManager().getLaunchIntentForPackage(params.appPackage);
                                startActivity(intent);
                            }
                            catch(Exception e){

                            }

                        }
                    });
                }
            }
    }

    @Override
    protected void onPause() {
        super.onPause();


    }

    /**
     * 安装app
     *
     * @param context
     * @param url
     */
    public void installApk(Context context, String url) {
        // Paths that are null or lack .apk return at once, without the button refresh at the end.
        if (url==null || !url.contains(".apk"))  return;
        File file = new File(url);
        if (file.exists()) {
            Intent it = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri contentUri = FileProvider.getUriForFile(context, "com.example.appstore.appstore", new File(url));
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                it.setDataAndType(contentUri, "application/vnd.android.package-archive");
            } else {
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                it.setDataAndType(Uri.parse("file://" + url), "application/vnd.android.package-archive");
            }

            context.startActivity(it);
        }
        // This runs whether or not the file existed and the installer was started. The installer
        // finishes later, and onResume refreshes the state again then.
        updateButton();



    }
    /** Deletes this app's package and resume file from the download folder, as updateButton names them. */
    private void deleteDownload(){
        final InstalledAppInfo params = (InstalledAppInfo) getIntent().getExtras().getSerializable("AppInfo");
        if(params==null){
            return;
        }
        final String filePath ="/sdcard/log/"+ DownloadUtil.getNameFromUrl(params.appFilePath);
        // File.delete returns false for a missing file, and the result is ignored, so deleting
        // files that were never written is harmless.
        new File(filePath).delete();
        new File(filePath+"1").delete();
    }
    /**
     * The text is stored under the percent key and posted to handler. Callers on any thread only
     * queue the text, and MyHandler applies it to the button.
     */
    private void MySendMessage(String percent){
        Bundle bundle = new Bundle();
        Message msg = new Message();
        bundle.putString("percent",percent);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }
    /**
     * Turns queued texts into button labels and handles the download-failed and cancel texts.
     */
    class MyHandler extends Handler{
        public MyHandler(){

        }
        public MyHandler(Looper looper){
            super(looper);
        }

        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            String percent = bundle.getString("percent");
            // A text ending in % has the number before it parsed. For example, 37% stays as the
            // label and 100% becomes install. Other texts are compared with the download_failed
            // and goon strings, and anything else is set as the label directly.
            if(percent.contains("%")){
                if(Long.parseLong(percent.substring(0,percent.length()-1))>=100){
                    button.setText(getString(R.string.install));
                }
                else {
                    button.setText(percent);
                }
            }
            else if(percent.equals(AppDetailActivity.this.getString(R.string.download_failed))){
                Toast.makeText(AppDetailActivity.this,AppDetailActivity.this.getString(R.string.canceldown),Toast.LENGTH_LONG).show();
                button.setText(getString(R.string.download));
                deleteDownload();
            }
            else if(percent.equals(AppDetailActivity.this.getString(R.string.goon))){
                Toast.makeText(AppDetailActivity.this,AppDetailActivity.this.getString(R.string.canceldown),Toast.LENGTH_LONG).show();
                button.setText(getString(R.string.download));
                deleteDownload();
                updateButton();
            }

            else{
                button.setText(percent);
            }
        }

    }
}
