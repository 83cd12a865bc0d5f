/*
 * Robolectric tests of DownLoader against a local StoreServer. setUp starts the store and builds a
 * fresh DownLoader singleton through the application's onCreate; tearDown stops the store and
 * clears the singleton again. Static helpers describe a store app, start its download, locate its
 * file, and fetch bytes straight from the server for comparison. pausedDownload drives a download
 * into the paused state through a change listener. The tests check a finished download's state,
 * metadata, bytes and install intent, and that a paused task resumes, ends with identical bytes,
 * and is removed together with its file.
 */
package app.renvenix.Downloader;

import static com.example.appstore.appstore.StoreTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.example.appstore.appstore.StoreTestSupport;
import com.example.appstore.appstore.activity.DownloadActivity;
import com.example.appstore.appstore.model.AppInfo;
import com.lorlelia.majid.report.ReportStructure;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import storeserver.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class DownLoaderTest {

    private StoreServer server;
    /**
     * Collects the ids reported to onComplete. It is copy-on-write so the listener can add to it
     * from another thread while await reads it.
     */
    private final List<Integer> completed = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Passing null selects the default stubs data file; startStore also points the app's
        // server address at the new port.
        server = StoreTestSupport.startStore(null);
        freshDownLoader();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // Clearing the singleton keeps this test's tasks out of the DownLoader that the next test
        // builds.
        forgetDownLoader();
    }

    /**
     * DownLoader is a process-wide singleton: a new one for this test's application, joined as
     * AppStoreApplication.onCreate joins it.
     */
    public static void freshDownLoader() throws Exception {
        // Clearing the field first makes onCreate build a new instance instead of finding the
        // previous test's one.
        forgetDownLoader();
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** The next test's application then builds its own, without this test's tasks. */
    public static void forgetDownLoader() throws Exception {
        // The field is static, so it is written with a null target object; setAccessible opens it
        // for writing from outside the class.
        Field instance = DownLoader.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** An app of the store stand-in's data as the client gets it, its APK on the stand-in. */
    public static AppInfo storeApp(StoreServer server, String pkg, long version, String name) throws Exception {
        AppInfo app = new AppInfo();
        app.appPackage = pkg;
        app.appName = name;
        app.versionCode = version;
        // The file name is the package, a dash, the version and .apk, for example
        // com.example.quickpay-21.apk, served by the store under /files/apk/.
        app.appPackageName = pkg + "-" + version + ".apk";
        app.appFilePath = "http://127.0.0.1:" + server.port() + "/files/apk/" + app.appPackageName;
        // The size is the real byte count the server returns, so the pause test can compare the
        // downloaded length against it.
        app.appSize = (long) fetch(app.appFilePath).length;
        return app;
    }

    public static int download(AppInfo app, boolean hintInstall) throws Exception {
        String name = app.appPackageName;
        // The name is split at its last dot: com.example.quickpay-21.apk gives the base name
        // com.example.quickpay-21 and the extension apk. A name without a dot would make substring
        // throw, but storeApp always adds .apk.
        return DownLoader.getInstance().download(app.appFilePath, name.substring(0, name.lastIndexOf('.')), app.appPackage,
                name.substring(name.lastIndexOf('.') + 1), app, true, hintInstall);
    }

    public static File file(AppInfo app) {
        // The file sits under external storage, in the folder DownLoader.getDir names, with the
        // same name as the download, for example <storage>/<dir>/com.example.quickpay-21.apk.
        return new File(Environment.getExternalStorageDirectory() + "/" + DownLoader.getInstance().getDir(), app.appPackageName);
    }

    static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads the whole response into memory; try-with-resources closes the stream even if
            // reading fails.
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /** Starts the app's download and pauses it as soon as it reports running; returns once it has stopped. */
    public static int pausedDownload(AppInfo app) throws Exception {
        // Makes sure only the first running report triggers a pause, since the listener can be
        // told about the running task many times.
        final AtomicBoolean paused = new AtomicBoolean();
        // Holds every report seen, so await can find the paused one; it is copy-on-write because
        // notifications can arrive from another thread.
        final List<ReportStructure> seen = new CopyOnWriteArrayList<>();
        DownloadListener pauser = new DownloadListener() {
            @Override
            public void onChange(List<ReportStructure> tasks, Long lastNotifyTimestamp) {
                for (ReportStructure r : tasks) {
                    // getAndSet returns false only on its first call, so pauseDownload is issued
                    // exactly once.
                    if (r.state == DownLoader.TASK_RUNNING && !paused.getAndSet(true)) {
                        DownLoader.getInstance().pauseDownload(r.id);
                    }
                }
                seen.addAll(tasks);
            }

            @Override
            public void onComplete(ReportStructure r) {
            }
        };
        // The interval is set before the listener is added and the download starts, so it applies
        // to every notification of this download.
        DownLoader.getInstance().setNotifyInterval(-1L);
        DownLoader.getInstance().addChangeListener(pauser);
        int token = download(app, false);
        // pauseDownload tells the listeners again once the task has stopped.
        await(() -> seen.stream().anyMatch(r -> r.id == token && r.state == DownLoader.TASK_PUASED));
        // Removing the listener stops it from collecting reports for the rest of the test.
        DownLoader.getInstance().removeChangeListener(pauser);
        return token;
    }

    @Test
    public void downloadsToTheEndAndHandsTheApkToTheInstaller() throws Exception {
        // The install intent is read from this activity's shadow, so the activity must be built
        // and set up before the download ends.
        DownloadActivity top = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        AppInfo app = storeApp(server, "com.example.quickpay", 21, "QuickPay");
        DownLoader.getInstance().addChangeListener(new DownloadListener() {
            @Override
            public void onChange(List<ReportStructure> tasks, Long lastNotifyTimestamp) {
            }

            @Override
            public void onComplete(ReportStructure r) {
                completed.add(r.id);
            }
        });

        // hintInstall is true here, and the install intent is checked at the end of the test.
        int token = download(app, true);
        // await also idles the main looper, so callbacks posted there can run while the test waits
        // for onComplete.
        await(() -> completed.contains(token));

        ReportStructure r = DownLoader.getInstance().singleDownloadStatus(token);
        assertEquals(DownLoader.TASK_END, r.state);
        // percent is compared with a delta of 0, so it must be exactly 100.
        assertEquals(100, r.percent, 0);
        // metadata is JSON of the AppInfo passed to download, so its appPackage field must match
        // that app's package.
        assertEquals(app.appPackage, com.alibaba.fastjson.JSON.parseObject(r.metadata).getString("appPackage"));
        // The file must match a fresh fetch from the server byte for byte.
        assertArrayEquals(fetch(app.appFilePath), Files.readAllBytes(file(app).toPath()));
        // AppStoreApplication offers it to the system installer through the FileProvider.
        Intent install = shadowOf(top).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Joins the scheme and authority to compare the URI's prefix without its path.
        assertEquals("content://com.example.appstore.appstore", install.getData().getScheme() + "://" + install.getData().getAuthority());
        // The read grant lets the installer open the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void pausedTaskContinuesWhereItStoppedAndIsDeletedWithItsFile() throws Exception {
        AppInfo app = storeApp(server, "com.example.quickpay", 21, "QuickPay");
        int token = pausedDownload(app);
        ReportStructure paused = DownLoader.getInstance().singleDownloadStatus(token);
        assertEquals(DownLoader.TASK_PUASED, paused.state);
        // A length strictly between zero and the full size shows that the pause happened in the
        // middle of the transfer.
        assertTrue(paused.downloadLength > 0 && paused.downloadLength < app.appSize);
        // Exactly one task is paused, because the pauser paused only one.
        assertEquals(1, DownLoader.getInstance().downloadTasksInSameState(DownLoader.TASK_PUASED).size());

        // Resuming the same token must end with bytes equal to the server's, so the part fetched
        // after the pause has to join the earlier part with no gap or overlap.
        DownLoader.getInstance().startDownload(token);
        await(() -> DownLoader.getInstance().singleDownloadStatus(token).state == DownLoader.TASK_END);
        assertArrayEquals(fetch(app.appFilePath), Files.readAllBytes(file(app).toPath()));

        // With true, both the task and its file must be gone afterwards, as the next three asserts
        // check.
        assertTrue(DownLoader.getInstance().delete(token, true));
        assertNull(DownLoader.getInstance().singleDownloadStatus(token));
        assertFalse(file(app).exists());
        assertTrue(DownLoader.getInstance().downloadTasksInSameState(DownLoader.TASK_ALL).isEmpty());
    }
}
