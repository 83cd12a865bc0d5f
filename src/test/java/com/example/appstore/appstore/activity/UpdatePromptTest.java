/*
 * Checks how the app reacts to newer versions reported by a local store server. A single-app check
 * shows an update dialog whose download ends in a silent install. A batch check either notifies or
 * installs silently, per app, according to the server's upgradeType. setUp starts the server,
 * deletes apks left by earlier downloads, binds the system install service and registers
 * AppChangedReceiver so install broadcasts reach it. Sticky EventBus events are cleared before and
 * after each test so none carry over.
 */
package com.example.appstore.appstore.activity;

import static com.example.appstore.appstore.StoreTestSupport.await;
import static com.example.appstore.appstore.StoreTestSupport.install;
import static com.example.appstore.appstore.StoreTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import cn.com.systemserverapp.SystemAppService;

import com.example.appstore.appstore.R;
import com.example.appstore.appstore.StoreTestSupport;
import com.example.appstore.appstore.dialog.UpdateVersionShowDialog;
import com.example.appstore.appstore.model.CheckAppVersionrsp;
import com.example.appstore.appstore.model.InstalledAppInfo;
import com.example.appstore.appstore.receivers.AppChangedReceiver;
import com.example.appstore.appstore.service.NetService;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import storeserver.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class UpdatePromptTest {
    private StoreServer store;

    @Before
    public void setUp() throws Exception {
        EventBus.getDefault().removeAllStickyEvents();
        store = StoreTestSupport.startStore(null);
        // Both the finished apk and the same name with "1" appended are deleted, so each download
        // starts from nothing.
        for (String apk : new String[]{"com.example.calc-3.apk", "com.example.receipts-7.apk"}) {
            new java.io.File("/sdcard/log/" + apk).delete();
            new java.io.File("/sdcard/log/" + apk + "1").delete();
        }
        Application app = (Application) context();
        // Any bindService to SystemAppService's component gets the binder of an instance created
        // locally through Robolectric.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("cn.com.systemserverapp", "cn.com.systemserverapp.SystemAppService"),
                Robolectric.buildService(SystemAppService.class).create().get().onBind(null));
        // the manifest's filter as declared: Robolectric registers manifest receivers without their <data> scheme
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction("ACTION_PACKAGE_INSTALL_FAILED");
        filter.addDataScheme("package");
        app.registerReceiver(new AppChangedReceiver(), filter);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().removeAllStickyEvents();
        store.stop();
    }

    @Test
    public void newerVersionPromptsThenDownloadsWithProgressAndInstallsSilently() {
        KillerActivity a = Robolectric.buildActivity(KillerActivity.class).setup().get();
        await(() -> a.findViewById(R.id.viewpager) != null);
        // Installed at version 2 so that the server reports an update.
        install("com.example.calc", 2);
        // The callback can arrive on another thread while await polls, hence a thread-safe list.
        List<CheckAppVersionrsp> answers = new CopyOnWriteArrayList<>();
        NetService.getAppAvailableSingle("com.example.calc", a, new NetService.CheckAppVersionCallBack() {
            @Override
            public void onSuccess(CheckAppVersionrsp versionInfo) {
                answers.add(versionInfo);
            }

            @Override
            public void onFailure() {
            }
        });
        await(() -> ShadowDialog.getLatestDialog() instanceof UpdateVersionShowDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(1, answers.size());
        // The check also reports the installed version to the server, which stores it per device
        // under "appVersion:" plus the package.
        assertEquals("2", store.devices.get(StoreTestSupport.SERIAL).getString("appVersion:com.example.calc"));
        assertTrue(((TextView) dialog.findViewById(R.id.tv_title)).getText().toString().endsWith(":Calculator"));

        // After Update is pressed, the dialog stays up showing progress and closes by itself; its
        // last text ends with ":100%".
        dialog.findViewById(R.id.bt_update).performClick();
        await(() -> !dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(R.id.tv_content)).getText().toString().endsWith(":100%"));
        // The silent install shows up as a PACKAGE_ADDED broadcast whose data names the package.
        Intent added = shadowOf((Application) context()).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_PACKAGE_ADDED.equals(i.getAction())).findFirst().get();
        assertEquals("com.example.calc", added.getData().getSchemeSpecificPart());
        // The main screen registered itself on the default bus; unregistering it keeps later
        // tests' events away from it.
        EventBus.getDefault().unregister(a);
    }

    @Test
    public void batchCheckNotifiesOrInstallsSilentlyByTheServersStrategy() {
        Context ctx = context();
        List<PackageInfo> installed = new ArrayList<>();
        for (String pkg : Arrays.asList("com.example.calc", "com.example.receipts")) {
            // Both packages start at version 1, so the server has an answer for each.
            installed.add(install(pkg, 1));
        }
        List<ArrayList<InstalledAppInfo>> answers = new CopyOnWriteArrayList<>();
        NetService.getAppAvailable(installed, new NetService.GetAppAvailableCallBack() {
            @Override
            public void onSuccess(ArrayList<InstalledAppInfo> list) {
                answers.add(list);
            }

            @Override
            public void onFailure() {
            }
        });
        // calc: upgradeType "1" notifies; receipts: "0" downloads and installs silently
        await(() -> shadowOf((Application) ctx).getBroadcastIntents().stream()
                .anyMatch(i -> Intent.ACTION_PACKAGE_ADDED.equals(i.getAction())));
        // The callback delivered one list holding both entries.
        assertEquals(2, answers.get(0).size());
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted with the package name as its tag.
        Notification n = shadowOf(nm).getNotification("com.example.calc", android.R.attr.id);
        assertNotNull(n);
        // Its content intent opens AppDetailActivity with the InstalledAppInfo of the notified
        // package.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(AppDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("com.example.calc", ((InstalledAppInfo) open.getSerializableExtra("AppInfo")).appPackage);
        // The silently installed app was downloaded to its versioned apk file.
        assertTrue(new java.io.File("/sdcard/log/com.example.receipts-7.apk").isFile());
    }

    @Test
    public void batchCheckWithAnEntryWithoutStrategyFails() throws Exception {
        // The server is restarted with data in which the second app has no upgradeType; a batch
        // answer missing that value must fail the whole call.
        store.stop();
        store = StoreTestSupport.startStore(StoreTestSupport.dataFile(d -> d.getJSONArray("apps").getJSONObject(1).remove("upgradeType")));
        List<String> results = new CopyOnWriteArrayList<>();
        NetService.getAppAvailable(Arrays.asList(install("com.example.calc", 1)), new NetService.GetAppAvailableCallBack() {
            @Override
            public void onSuccess(ArrayList<InstalledAppInfo> list) {
                results.add("ok");
            }

            @Override
            public void onFailure() {
                results.add("failed");
            }
        });
        await(() -> !results.isEmpty());
        assertEquals("failed", results.get(0));
    }
}
