/*
 * Bound service that hands other processes an IAppstore binder. checkVersion asks NetService for
 * the named package's update and sends the listener the download URL or an error code. install
 * passes a file path to NetService.getAppInstall with a callback that ignores every report. The
 * service registers with EventBus in onCreate and unregisters in onDestroy. While registered,
 * INSTALL_STATE events show a toast with the install result code.
 */
package com.example.appstore.appstore.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.example.appstore.appstore.eventbus.Event;
import com.example.appstore.appstore.eventbus.EventBusUtils;
import com.example.appstore.appstore.interfaces.INetDownloadCallBack;
import com.example.appstore.appstore.model.CheckAppVersionrsp;
import com.vanstone.appstore.IAppstore;
import com.vanstone.appstore.IAppstoreManager;
import com.vanstone.appstore.OnCheckVersionResultListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IAppstoreService extends Service {
    /**
     * Shared by every IAppstore binder this service creates; each checkVersion resets it to "" and
     * sets it on success.
     */
    String downloadUrl;

    public IAppstoreService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Without this registration onEventBus would receive nothing; onDestroy removes it.
        EventBusUtils.register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return iAppstoreManager;
    }

    IAppstoreManager.Stub iAppstoreManager = new IAppstoreManager.Stub() {

        // A new IAppstore stub is made per call, but all of them write the same downloadUrl.
        @Override
        public IBinder getIAppStore() throws RemoteException {
            return new IAppstore.Stub() {
                @Override
                public void checkVersion(Bundle bundle, final OnCheckVersionResultListener listener) throws RemoteException {
                    // A missing key defaults to "", so both absent and empty names fail with code
                    // -2 and no request is made.
                    String packageName = bundle.getString("packageName", "");
                    if (TextUtils.isEmpty(packageName)) {
                        listener.onFailed(-2, "packageName is empty");
                    } else {
                        downloadUrl = "";
                        // The service itself is passed as the context for the request.
                        NetService.getAppAvailableForClient(packageName, false, false,
                                IAppstoreService.this, new NetService.CheckAppVersionCallBack() {
                                    @Override
                                    public void onSuccess(CheckAppVersionrsp app) {
                                        Log.e("vanstone", "RequestPreActivity OnSuccess: ");
                                        Log.e("wzp", "getAppAvailableSingle1=" + app.getDownloadUrl());
                                        downloadUrl = app.getDownloadUrl();
                                        // Any exception from the remote listener is swallowed
                                        // here, so it does not reach NetService's caller.
                                        try {
                                            listener.onSuccess(downloadUrl);
                                        } catch (Exception e) {
                                        }
                                    }
                                    @Override
                                    public void onFailure() throws RemoteException {
                                        Log.e("vanstone", "RequestPreActivity onFailure: ");
                                        try {
                                            // Every failure reaches the client as code -1 with the
                                            // same message, whatever the cause.
                                            listener.onFailed(-1, "No updates");
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                    }
                }

                @Override
                public void install(Bundle bundle) throws RemoteException {
                    // A missing appFilePath is passed on as "".
                    String filePath = bundle.getString("appFilePath", "");
                    // Every callback method is empty, so this call returns nothing to the remote
                    // client about progress or outcome.
                    NetService.getAppInstall(filePath, new INetDownloadCallBack() {
                        @Override
                        public void progress(int progress) {
                        }

                        @Override
                        public void downLoadSuccess(int pathCode) {
                        }

                        @Override
                        public void installState(int i) {

                        }

                        @Override
                        public void failed(int errorCode, String msg) {
                        }
                    });
                }
            };
        }
    };

    /**
     * Sticky delivery means an INSTALL_STATE posted before registration still arrives once
     * onCreate registers; MAIN keeps the Toast calls on the main thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventBus(Event event) {
        String action = event.getAction();
        Log.e("wzp", "-eventbus--key" + action);
        switch (action) {
            case "INSTALL_STATE":
                // The event data is cast to int: 0 shows a success toast, and any other value is
                // shown as the error code.
                int errorcode = (int) event.getData();
                if (errorcode == 0) {
                    Toast.makeText(this, "install success", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "install error,errorCode=" + errorcode, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
