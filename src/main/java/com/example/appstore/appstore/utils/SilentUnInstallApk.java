/*
 * Uninstalls a package silently through unInstallApp on the same external service interface used
 * for installs. silentUnInstallApk stores the package name, then either uninstalls at once or
 * binds and uninstalls on a worker thread when connected. After an uninstall call that returns
 * without throwing, the connection is unbound and the cached interface cleared, so the next
 * request binds again.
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

public class SilentUnInstallApk {
    private static ISystemAppAidlInterface appAidlInterface;
    private static String inspkgName;
    public static boolean isBindSuccess;

    public static void silentUnInstallApk(String pkgName){
        inspkgName = pkgName;
        isBindSuccess = SpUtils.getBoolean(AppStoreApplication.getContext(), "isBindSuccess");
        // 绑定标记与安装共用，本类尚未拿到接口时仍需绑定
        if (appAidlInterface == null) {
            // Only the field is reset; the shared preference keeps its value.
            isBindSuccess = false;
        }
        if(!isBindSuccess){
            bindSysService();
        }else{
            // The direct path runs the uninstall on the caller's thread.
            uniInstall(inspkgName);
        }
    }

    private static void bindSysService(){
        Log.d("SilentInstallApk=======","开始调用系统静默卸载");
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("cn.com.systemserverapp", "cn.com.systemserverapp.SystemAppService"));
        AppStoreApplication.getContext().bindService(intent,connection,Context.BIND_AUTO_CREATE);
    }

    private static ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("SilentInstallApk===","卸载服务断开了");
            SpUtils.putBoolean(AppStoreApplication.getContext(),"isBindSuccess",false);
        }

        @Override
        public void onServiceConnected(ComponentName name, final IBinder service) {
            Log.d("SilentInstallApk===","卸载服务连接上了" );
            // The flag is written before the worker thread stores the interface.
            SpUtils.putBoolean(AppStoreApplication.getContext(),"isBindSuccess",true);
            new Thread(){
                @Override
                public void run() {
                    appAidlInterface = ISystemAppAidlInterface.Stub.asInterface(service);
                    try {
                        uniInstall(inspkgName);
                    } catch (Exception e) {

                    }


                }
            }.start();
        }
    };

    /**
     * stopService runs only if unInstallApp returns without throwing; a dropped exception leaves
     * the binding and the cached interface in place.
     */
    public static void uniInstall(String packageName) {
        try {
            appAidlInterface.unInstallApp(packageName);
            stopService();
        } catch (Exception e) {
        }
    }

    private static void stopService(){
        Log.d("SilentUnInstallApk=====","stopService");
        Intent intent=new Intent();
        intent.setComponent(new ComponentName("cn.com.systemserverapp","cn.com.systemserverapp.SystemAppService"));
        AppStoreApplication.getContext().unbindService(connection);
        // Clearing the interface makes the next silentUnInstallApk bind again; the shared
        // preference flag is not changed here.
        appAidlInterface = null;
    }

}
