/*
 * Drives NetService against a local StoreServer started for each test. It checks four things: that
 * device, log, directory and status reports arrive on the server with their fields; that an
 * upgrade check stores a download URL which getAppDownload then fetches or fails on; that
 * DownloadUtil rewrites a partial file when the server ignores ranges; and that server refusals
 * reach failure callbacks on the main looper. The calls are asynchronous, so each test polls with
 * await until the results list or the server's record for the device serial shows the outcome. The
 * results go into a CopyOnWriteArrayList because callbacks and the polling test may touch the list
 * at the same time.
 */
package com.example.appstore.appstore.service;

import static com.example.appstore.appstore.StoreTestSupport.SERIAL;
import static com.example.appstore.appstore.StoreTestSupport.await;
import static com.example.appstore.appstore.StoreTestSupport.context;
import static com.example.appstore.appstore.StoreTestSupport.into;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.example.appstore.appstore.StoreTestSupport;
import com.example.appstore.appstore.interfaces.INetDownloadCallBack;
import com.example.appstore.appstore.model.Advertisement;
import com.example.appstore.appstore.model.CheckAppVersionrsp;
import com.example.appstore.appstore.model.DirectoryList;
import com.example.appstore.appstore.model.InstalledAppInfo;
import com.example.appstore.appstore.utils.DownloadUtil;
import com.example.appstore.appstore.utils.SpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import storeserver.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class NetServiceReportTest {
    /**
     * The server for the current test. Some tests stop it and start another with changed data, so
     * tearDown stops whichever instance is held last.
     */
    private StoreServer store;

    @Before
    public void setUp() throws Exception {
        // Started with no data file, unlike the tests that restart it with changed data.
        store = StoreTestSupport.startStore(null);
        // Removes a finished download and the .apk1 file, which the resume test seeds as a partial
        // download. This way the isFile check and the resume test both start from nothing left by
        // an earlier run.
        new File("/sdcard/log/com.example.shelf-1.apk").delete();
        new File("/sdcard/log/com.example.shelf-1.apk1").delete();
    }

    @After
    public void tearDown() {
        store.stop();
    }

    @Test
    public void eachReportReachesTheStoreWithItsFields() throws Exception {
        Context ctx = context();
        // The package is registered through the Robolectric shadow, so getInstalledPackages
        // returns it with the known version code and install time checked in appList.
        PackageInfo shop = new PackageInfo();
        shop.packageName = "com.example.shop";
        shop.versionCode = 4;
        shop.lastUpdateTime = 1700000000000L;
        shop.applicationInfo = new ApplicationInfo();
        shop.applicationInfo.packageName = shop.packageName;
        shadowOf(ctx.getPackageManager()).installPackage(shop);
        List<String> results = new CopyOnWriteArrayList<>();
        // With a null location, the test expects isInLocation to be stored as "0", as checked
        // after the wait.
        NetService.recDeviceInfo(null, ctx, ctx.getPackageManager().getInstalledPackages(0), into(results));
        File log = File.createTempFile("p11", ".log");
        Files.write(log.toPath(), "boot ok\n".getBytes(StandardCharsets.UTF_8));
        // The store keeps the uploaded log under the key log:T1 as a file path, whose contents are
        // compared byte for byte below.
        NetService.recLogInfo("T1", "app.log", log.getPath());
        ArrayList<DirectoryList> dirs = new ArrayList<>();
        dirs.add(new DirectoryList());
        NetService.recDirectory("T2", dirs);
        NetService.ChangeDeviceStatus("1");

        // The four reports run concurrently, so the test waits for all of them: one callback
        // result plus the three keys the other reports add to the device record.
        await(() -> results.size() == 1 && device().containsKey("log:T1") && device().containsKey("directory:T2")
                && device().containsKey("status"));
        assertEquals("ok", results.get(0));
        JSONObject device = device();
        assertEquals(SERIAL, device.getJSONObject("deviceInfo").getString("sn"));
        assertEquals("robolectric", device.getJSONObject("deviceInfo").getString("model"));
        // Matches the exact serialized order of the three fields, so a change in field order, or
        // in how versionCode 4 and lastUpdateTime become strings, fails here.
        assertTrue(device.getJSONArray("appList").toJSONString().contains(
                "\"appPackage\":\"com.example.shop\",\"appVersion\":\"4\",\"installDate\":\"1700000000000\""));
        assertEquals("0", SpUtils.getString(ctx, "isInLocation"));
        assertArrayEquals(Files.readAllBytes(log.toPath()), Files.readAllBytes(new File(device.getString("log:T1")).toPath()));
        assertEquals(1, device.getJSONArray("directory:T2").size());
        assertEquals("1", device.getString("status"));
    }

    @Test
    public void upgradeCheckKeepsTheUrlAndTheDownloadReportsProgressOrFailure() {
        Context ctx = context();
        List<String> results = new CopyOnWriteArrayList<>();
        // On success, the URL of the newer APK is expected in SharedPreferences under appFilePath,
        // which the download calls below read.
        NetService.getAppIsUpGrade("com.example.shelf", false, false, ctx, new NetService.CheckAppVersionCallBack() {
            @Override
            public void onSuccess(CheckAppVersionrsp versionInfo) {
                results.add("newer");
            }

            @Override
            public void onFailure() {
                results.add("none");
            }
        });
        await(() -> !results.isEmpty());
        assertEquals("newer", results.get(0));
        String url = SpUtils.getString(ctx, "appFilePath");
        assertTrue(url.endsWith("/files/apk/com.example.shelf-1.apk"));

        INetDownloadCallBack callBack = new INetDownloadCallBack() {
            @Override
            public void downLoadSuccess(int type) {
                results.add("done " + type);
            }

            @Override
            public void failed(int action, String errorMsg) {
                results.add("failed " + action);
            }

            @Override
            public void progress(int progress) {
                results.add("progress " + progress);
            }

            @Override
            public void installState(int state) {
            }
        };
        // getAppDownload takes its URL from appFilePath as stored by the check above, so the check
        // must run first. The file is expected in /sdcard/log under the URL's file name.
        NetService.getAppDownload("com.example.shelf", true, false, ctx, callBack);
        await(() -> results.contains("done 100"));
        assertTrue(results.contains("progress 100"));
        assertTrue(new File("/sdcard/log/com.example.shelf-1.apk").isFile());

        // Nothing listens on port 1 of localhost, so the connection fails and the callback reports
        // action -1002.
        SpUtils.putString(ctx, "appFilePath", "http://127.0.0.1:1/files/apk/none.apk");
        NetService.getAppDownload("com.example.shelf", true, false, ctx, callBack);
        await(() -> results.contains("failed -1002"));

        // a file the store doesn't have: its error page is no download
        SpUtils.putString(ctx, "appFilePath", NetService.IP + "/files/apk/none.apk");
        NetService.getAppDownload("com.example.shelf", true, false, ctx, callBack);
        // Counting to two tells this failure apart from the earlier one. Exactly one done 100 then
        // shows that neither failing URL was taken as a success.
        await(() -> results.stream().filter("failed -1002"::equals).count() == 2);
        assertEquals(1, results.stream().filter("done 100"::equals).count());
    }

    @Test
    public void aResumedDownloadFromAStoreWithoutRangesIsWrittenFromTheStart() throws Exception {
        store.stop();
        // Restarts the store with ignoreRange set, so it answers a range request with the whole
        // file.
        store = StoreTestSupport.startStore(StoreTestSupport.dataFile(d -> d.put("ignoreRange", true)));
        String url = NetService.IP + "/files/apk/com.example.shelf-1.apk";
        byte[] apk;
        // The full APK, fetched straight from the store, is the expected result.
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            apk = in.readAllBytes();
        }
        // Seeds a 100-byte partial file. If DownloadUtil appended the full response after it, the
        // result would be 100 bytes too long and the final comparison would fail.
        Files.write(new File("/sdcard/log/com.example.shelf-1.apk1").toPath(), new byte[100]);
        List<String> results = new CopyOnWriteArrayList<>();
        DownloadUtil.get().download(url, "/sdcard/log/", new DownloadUtil.OnDownloadListener() {
            @Override
            public void onDownloadSuccess() {
                results.add("done");
            }

            @Override
            public void onDownloading(int progress) {
            }

            @Override
            public void onDownloadFailed(String error) {
                results.add(error);
            }
        });
        await(() -> !results.isEmpty());
        assertEquals("done", results.get(0));
        assertArrayEquals(apk, Files.readAllBytes(new File("/sdcard/log/com.example.shelf-1.apk").toPath()));
    }

    @Test
    public void refusalsReachTheFailureCallbacksOnTheMainThread() throws Exception {
        store.stop();
        // An empty serialNumbers list makes the store refuse this device, so both requests are
        // expected to fail.
        store = StoreTestSupport.startStore(StoreTestSupport.dataFile(d -> d.put("serialNumbers", new JSONArray())));
        List<String> results = new CopyOnWriteArrayList<>();
        // Records which thread ran a failure callback by comparing the current Looper with the
        // main one.
        Runnable failed = () -> results.add(Looper.myLooper() == Looper.getMainLooper() ? "main" : "worker");
        NetService.getAdvertisementList(new NetService.GetAdvertisementListCallback() {
            @Override
            public void onSuccess(List<Advertisement> list) {
            }

            @Override
            public void onFailure() {
                failed.run();
            }
        });
        NetService.getAppList(0, "new", "", "", new NetService.GetAppListCallback() {
            @Override
            public void onSuccess(ArrayList<InstalledAppInfo> list) {
            }

            @Override
            public void onFailure() {
                failed.run();
            }
        });
        await(() -> results.size() == 2);
        assertEquals(Arrays.asList("main", "main"), results);
    }

    /**
     * Returns the store's record for the test serial, or an empty object before the first report
     * arrives, so await conditions can call containsKey without a null check.
     */
    private JSONObject device() {
        JSONObject device = store.devices.get(SERIAL);
        return device != null ? device : new JSONObject();
    }
}
