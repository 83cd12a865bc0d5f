/*
 * Runs a device command (reboot, power off, lock or unlock) through the AIDL interface exposed by
 * the external SystemAppService. perform stores the command name in a static field and binds. When
 * the connection arrives, a new thread converts the binder, calls the method matching the stored
 * name and unbinds. Because the name is one static field, a second perform before the first
 * connection is handled replaces the command that will run.
 */
package com.example.appstore.appstore.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import cn.com.systemserverapp.ISystemAppAidlInterface;

import com.example.appstore.appstore.activity.AppStoreApplication;

public class RemoteOperation {
    private static ISystemAppAidlInterface appAidlInterface;
    private static String type;

    /**
     * Binds anew on every call; the command is picked only later, in onServiceConnected.
     */
    public static void perform(String operation) {
        type = operation;
        Log.d("type==", operation);
        bindService();
    }


    /**
     * One static connection object serves both bind and unbind, since unbindService needs the same
     * instance that was bound.
     */
    private static ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("RemoteOperation===", "");
        }

        @Override
        public void onServiceConnected(ComponentName name, final IBinder iBinder) {
            Log.e("RemoteOperation===", "服务连接上了");

            // The remote calls run on a fresh thread because onServiceConnected is delivered on
            // the main thread and binder calls are synchronous.
            new Thread() {
                @Override
                public void run() {
                    appAidlInterface = ISystemAppAidlInterface.Stub.asInterface(iBinder);
                    try {
                        // A name that matches no branch makes no remote call and only unbinds.
                        if (TextUtils.equals(type, "ReBoot")) {
                            Log.e("RemoteOperation", "reboot");
                            appAidlInterface.reboot();
                        } else if (TextUtils.equals(type, "PowerOff")) {
                            Log.e("RemoteOperation", "off");
                            appAidlInterface.shutDown();
                        } else if (TextUtils.equals(type, "LockoutDevice")) {
                            Log.e("RemoteOperation", "lock");
                            appAidlInterface.lockDevice();
                        } else if (TextUtils.equals(type, "UnlockDevice")) {
                            Log.e("RemoteOperation", "unlock");
                            appAidlInterface.unlockDevice();
                        }
                        else if (TextUtils.equals(type, "UnlockDevice")) {
                            Log.e("RemoteOperation", "unlock");
                            appAidlInterface.unInstallApp("");

                        }
                        // Runs after any branch, including no match; a RemoteException jumps past
                        // it, so the binding then stays open.
                        stopService();
                    } catch (RemoteException e) {
                    }
                }

            }.start();
        }
    };

    private static void bindService() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("cn.com.systemserverapp", "cn.com.systemserverapp.SystemAppService"));
        // BIND_AUTO_CREATE creates the service if it is not already running, and the result
        // arrives in connection.
        AppStoreApplication.getContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);

    }

    private static void stopService() {

        Intent intent = new Intent();
        intent.setComponent(new ComponentName("cn.com.systemserverapp", "cn.com.systemserverapp.SystemAppService"));
        // Only unbinds the shared connection; no explicit stop is sent to the service.
        AppStoreApplication.getContext().unbindService(connection);
    }
}
