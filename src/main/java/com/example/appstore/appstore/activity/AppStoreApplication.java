/*
 * Sets up the whole process when it starts. It stores the application context in a static field,
 * installs a default HTTPS socket factory, hands the context to EmiyaApplication and registers as
 * a listener on the DownLoader singleton. When a download finishes, onComplete reads the task's
 * JSON metadata as AppInfo and either installs the file through DownLoader with an activity or
 * installs it silently. A failed DownLoader install posts to MyHandler, which shows a no_file
 * toast. The class also holds a location permission check and a locale setter.
 */
package com.example.appstore.appstore.activity;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import app.renvenix.Activity.Activity;
import app.renvenix.Downloader.DownLoader;
import app.renvenix.Downloader.DownloadListener;
import app.renvenix.EmiyaApplication;

import com.alibaba.fastjson.JSON;
import com.example.appstore.appstore.R;
import com.example.appstore.appstore.model.AppInfo;
import com.example.appstore.appstore.model.GlobalConstants;
import com.example.appstore.appstore.service.LocationService;
import com.example.appstore.appstore.utils.SilentInstallApk;
import com.example.appstore.appstore.utils.SpUtils;
import com.lorlelia.majid.report.ReportStructure;

import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class AppStoreApplication extends Application implements DownloadListener {

    /**
     * Static so getContext works without a reference to the application; it stays null until
     * onCreate has run.
     */
    private static Context context;
    private DownLoader mdownloader;
    /**
     * Built while the application object is constructed, so it is bound to that thread's looper
     * and its toasts are shown there.
     */
    private MyHandler handler = new MyHandler();
    LocationManager locationManager;
    LocationListener locationListener = null;
    String locationProvider;
    public LocationService locationService;
    public Vibrator mVibrator;
    public Vibrator vibrator;


    @Override
    public void onCreate() {
        super.onCreate();

        Log.e("GHL","AppStoreApplication onCreate");
        context = getApplicationContext();
        /**
         * 设置默认的 SSL 上下文（使用系统证书校验）
         */
        handleSSLHandshake();
        EmiyaApplication.setGlobalApplicationContext(getApplicationContext());
        mdownloader = DownLoader.getInstance();
        // Registering here makes onComplete and onChange fire for every task of the shared
        // downloader, not only while a download screen is open.
        DownLoader.getInstance().addChangeListener(this);
    }

    private void handleSSLHandshake() {
        try {
            // With null key and trust managers, init falls back to the platform's default
            // managers, so the factory set below checks certificates against the system store.
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception ignored) {
        }
    }

    public static Context getContext() {
        return context;
    }


    synchronized void checkLimit(){
        // Nothing is requested until a location listener has been assigned.
        if (locationListener == null) return;
        // If either fine or coarse location is missing, both are requested together with request
        // code 0; the result callback is empty, so the outcome is not acted on here.
        if ( ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Activity.requestGlobalPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 0, new Activity.RequestPermissionsCallback() {
                @Override
                public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                }
            });
        }
    }

    DownLoader getDownloader(){
        return mdownloader;
    }

    @Override
    public void onTerminate() {
        // Android does not call onTerminate on production devices, so this listener removal is not
        // guaranteed to run.
        DownLoader.getInstance().removeChangeListener(this);
        super.onTerminate();
    }

    @Override
    public void onComplete(ReportStructure reportStructure) {
        Log.e("GHL","AppStoreApplication  onComplete");
        if(reportStructure.hintInstall) {
            // Installs against the last entry of Activity's list, from external storage plus the
            // downloader directory, with the file name taken from the metadata's appPackageName.
            boolean ret = DownLoader.getInstance().installApk(Activity.get(Activity.length()-1),100, Environment.getExternalStorageDirectory() + "/" + DownLoader.getInstance().getDir(), JSON.parseObject(reportStructure.metadata).toJavaObject(AppInfo.class).appPackageName);
            if(!ret){
                // An empty message is enough, because MyHandler ignores its contents and always
                // shows the no_file toast.
                Message message = new Message();
                handler.sendMessage(message);
            }
        }else{
            // The silent path joins the directory and appPackageName into one full file path and
            // passes appPackage as the second argument; the metadata JSON is parsed again for each
            // field.
            SilentInstallApk.silentInstallApk(Environment.getExternalStorageDirectory() + "/" + DownLoader.getInstance().getDir() + "/" + JSON.parseObject(reportStructure.metadata).toJavaObject(AppInfo.class).appPackageName, JSON.parseObject(reportStructure.metadata).toJavaObject(AppInfo.class).appPackage);
        }
    }

    /**
     * Progress changes are not used at application level.
     */
    @Override
    public void onChange(List<ReportStructure> list, Long id) {
    }
    /**
     * 初始化语言设置
     */
    private void initLanguage() {
        //获取保存的语言设置
        String language = SpUtils.getString(this, "language");

        // Any saved value other than the four constants, including no saved value, falls back to
        // English.
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        if (TextUtils.equals(language, GlobalConstants.Simplified)){
            configuration.locale = Locale.SIMPLIFIED_CHINESE;
        }else if(TextUtils.equals(language, GlobalConstants.Traditional)){
            configuration.locale = Locale.TRADITIONAL_CHINESE;
        }else if(TextUtils.equals(language, GlobalConstants.English)){
            configuration.locale = Locale.ENGLISH;
        }else if(TextUtils.equals(language, GlobalConstants.Russian)){
            // For Russian the default Locale is also replaced, and the configuration is pushed
            // once before the locale is set and once after.
            Locale locale =new Locale("ru");
            Locale.setDefault(locale);
            getResources().updateConfiguration(configuration,getResources().getDisplayMetrics());
            configuration.locale = locale;
        }else{
            configuration.locale = Locale.ENGLISH;
        }
        resources.updateConfiguration(configuration,metrics);
    }
    class MyHandler extends Handler{
        public MyHandler() {
            super();
        }
        public MyHandler(Looper loop) {
            super(loop);
        }
        @Override
        public void handleMessage(Message message) {
            Log.d("MyHandler", "handleMessage......");
            super.handleMessage(message);
            // Uses the application context, so the toast can show with no activity in front.
            Toast.makeText(getApplicationContext(),getString(R.string.no_file),Toast.LENGTH_SHORT).show();
        }
    }
}
