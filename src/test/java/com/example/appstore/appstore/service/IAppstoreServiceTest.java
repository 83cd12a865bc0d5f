/*
 * Tests for IAppstoreService's binder interface: checkVersion answers through a listener by
 * package, install reports a toast, and a destroyed service leaves EventBus. setUp clears sticky
 * events, starts a local store and makes binding to the system server component return a real
 * SystemAppService binder. It also registers AppChangedReceiver with the package scheme, then
 * creates the service. tearDown unregisters the service from EventBus, stops the store and deletes
 * the test apk.
 */
package com.example.appstore.appstore.service;

import static com.example.appstore.appstore.StoreTestSupport.await;
import static com.example.appstore.appstore.StoreTestSupport.install;
import static com.example.appstore.appstore.StoreTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import cn.com.systemserverapp.SystemAppService;

import com.example.appstore.appstore.StoreTestSupport;
import com.example.appstore.appstore.receivers.AppChangedReceiver;
import com.vanstone.appstore.IAppstore;
import com.vanstone.appstore.IAppstoreManager;
import com.vanstone.appstore.OnCheckVersionResultListener;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import storeserver.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class IAppstoreServiceTest {
    private StoreServer store;
    private IAppstoreService service;
    /**
     * The file install is expected to resolve from the URL's last path segment.
     */
    private final File apk = new File("/sdcard/log/p11-iappstore.apk");

    @Before
    public void setUp() throws Exception {
        // Sticky events left by earlier tests could otherwise reach the new service when it
        // registers.
        EventBus.getDefault().removeAllStickyEvents();
        store = StoreTestSupport.startStore(null);
        Application app = (Application) context();
        // Any bindService to this component gets the binder of a real SystemAppService.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("cn.com.systemserverapp", "cn.com.systemserverapp.SystemAppService"),
                Robolectric.buildService(SystemAppService.class).create().get().onBind(null));
        // the manifest's filter as declared: Robolectric registers manifest receivers without their <data> scheme
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        app.registerReceiver(new AppChangedReceiver(), filter);
        service = Robolectric.buildService(IAppstoreService.class).create().get();
    }

    @After
    public void tearDown() {
        // The service registers on EventBus when created; unregistering keeps it from taking later
        // tests' events.
        EventBus.getDefault().unregister(service);
        EventBus.getDefault().removeAllStickyEvents();
        store.stop();
        apk.delete();
    }

    @Test
    public void checkVersionAnswersByPackageAndInstallReportsAToast() throws Exception {
        // The manager's binder hands out the IAppstore binder through getIAppStore.
        IAppstore appstore = IAppstore.Stub.asInterface(
                IAppstoreManager.Stub.asInterface(service.onBind(new Intent())).getIAppStore());
        List<String> answers = new CopyOnWriteArrayList<>();
        OnCheckVersionResultListener listener = new OnCheckVersionResultListener.Stub() {
            @Override
            public void onSuccess(String downloadUrl) {
                answers.add(downloadUrl);
            }

            @Override
            public void onFailed(int code, String msg) {
                answers.add(code + " " + msg);
            }
        };

        appstore.checkVersion(bundle("packageName", ""), listener);
        // An empty package name is answered before any request, so no await is needed.
        assertEquals("-2 packageName is empty", answers.get(0));

        appstore.checkVersion(bundle("packageName", "com.example.calc"), listener);
        await(() -> answers.size() == 2);
        // The download URL points at the local store's port and the apk of version 3.
        assertEquals(store.port(), new java.net.URL(answers.get(1)).getPort());
        assertEquals("/files/apk/com.example.calc-3.apk", new java.net.URL(answers.get(1)).getPath());

        // Receipts is installed at version 7 and the store has nothing newer, giving "-1 No
        // updates".
        install("com.example.receipts", 7);
        appstore.checkVersion(bundle("packageName", "com.example.receipts"), listener);
        await(() -> answers.size() == 3);
        assertEquals("-1 No updates", answers.get(2));

        // A two-byte file is written where install will look for the URL's file name.
        Files.write(apk.toPath(), new byte[]{'P', 'K'});
        appstore.install(bundle("appFilePath", "http://127.0.0.1/files/apk/" + apk.getName()));
        await(() -> "install success".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aDestroyedServiceNoLongerTakesEvents() {
        // Creating and then destroying a fresh service must leave it unregistered from EventBus.
        IAppstoreService other = Robolectric.buildService(IAppstoreService.class).create().destroy().get();
        assertFalse(EventBus.getDefault().isRegistered(other));
    }

    private static Bundle bundle(String key, String value) {
        Bundle b = new Bundle();
        b.putString(key, value);
        return b;
    }
}
