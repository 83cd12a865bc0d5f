/*
 * Installs an APK silently through installApp on the external SystemAppService's AIDL interface.
 * silentInstallApk records the path and package in static fields. It installs at once when a
 * cached interface exists and the isBindSuccess preference is true; otherwise it binds and
 * installs on a worker thread once connected. SilentUnInstallApk also writes that preference, so
 * the in-memory interface check stops this class relying on a flag set there. Install outcomes
 * arrive later through AppChangedReceiver as INSTALL_STATE events.
 */
package com.example.appstore.appstore.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import cn.com.systemserverapp.ISystemAppAidlInterface;

import com.example.appstore.appstore.activity.AppStoreApplication;
import com.example.appstore.appstore.eventbus.Event;
import com.example.appstore.appstore.eventbus.EventBusUtils;
import com.example.appstore.appstore.receivers.AppChangedReceiver;

public class SilentInstallApk {
    private static ISystemAppAidlInterface appAidlInterface;
    private static String inspath;
    private static String inspkgName;

    /**
     * Mirrors the isBindSuccess preference and is refreshed on every silentInstallApk call.
     */
    public static boolean isBindSuccess;

    public static void silentInstallApk(String path, String pkgName){
        inspath=path;
        inspkgName=pkgName;
       isBindSuccess = SpUtils.getBoolean(AppStoreApplication.getContext(),"isBindSuccess");
        // install needs appAidlInterface, so when it is missing both the preference and the field
        // are reset to false, which forces a bind.
        if (appAidlInterface==null){
            SpUtils.putBoolean(AppStoreApplication.getContext(),"isBindSuccess",false);
            isBindSuccess=false;
        }


        if(!isBindSuccess){
            bindSysService();
        }else{
            // The direct path runs install on the caller's thread, which then makes a synchronous
            // binder call.
            install(inspath,inspkgName);
        }
    }

    private static void bindSysService(){
        Log.d("SilentInstallApk=======","开始调用系统安装");
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("cn.com.systemserverapp", "cn.com.systemserverapp.SystemAppService"));
        AppStoreApplication.getContext().bindService(intent,connection,Context.BIND_AUTO_CREATE);
    }

    private static void stopService(){
        Log.d("SilentInstallApk=====","stopService");
        Intent intent=new Intent();
        intent.setComponent(new ComponentName("cn.com.systemserverapp","cn.com.systemserverapp.SystemAppService"));
        AppStoreApplication.getContext().unbindService(connection);
    }

    private static ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("SilentInstallApk===","");
            // A disconnect clears only the preference flag.
            SpUtils.putBoolean(AppStoreApplication.getContext(),"isBindSuccess",false);
        }

        @Override
        public void onServiceConnected(ComponentName name, final IBinder service) {
            // The flag becomes true before the worker thread has stored the interface.
            SpUtils.putBoolean(AppStoreApplication.getContext(),"isBindSuccess",true);
            Log.e("SilentInstallApk===","服务连接上了" );
            new Thread(){
                @Override
                public void run() {
                    // The interface is kept after installing, so later calls can take the direct
                    // path without binding again.
                    appAidlInterface = ISystemAppAidlInterface.Stub.asInterface(service);
                    try {
                        Log.e("","inspath="+inspath);
                        Log.e("","inspkgName="+inspkgName);

                        install(inspath,inspkgName);
                    } catch (Exception e) {

                    }


                }
            }.start();
        }
    };

    public static void install(String path, String pkgName) {
        try {
            // The int result from installApp is captured by the listener below and reported only
            // for a failure broadcast.
            int result = appAidlInterface.installApp(path, pkgName);
            AppChangedReceiver.addOnAppChangeListener(new AppChangedReceiver.OnAppChangeListener() {
                @Override
                public void onAppChange(Intent intent) {
                    // The package name comes from the data URI, so package:com.foo gives com.foo.
                    String packageName = intent.getData().getSchemeSpecificPart();
                    // PACKAGE_ADDED reports code 0, and ACTION_PACKAGE_INSTALL_FAILED reports the
                    // installApp result.
                    if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
                        EventBusUtils.sendEvent(new Event<>("INSTALL_STATE", packageName, 0));
                    }
                    else if(intent.getAction().equals("ACTION_PACKAGE_INSTALL_FAILED")){
                        EventBusUtils.sendEvent(new Event<>("INSTALL_STATE", packageName, result));
                    }
                }

            });
            Log.e("", "" + result);

            // Clears the stored appFilePath once installApp and listener registration have
            // returned; any exception skips this and is dropped.
            SpUtils.putString(AppStoreApplication.getContext(),"appFilePath","");
        } catch (Exception e) {
        }
    }
}
