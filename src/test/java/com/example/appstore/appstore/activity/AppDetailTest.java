package com.example.appstore.appstore.activity;

import static com.example.appstore.appstore.StoreTestSupport.await;
import static com.example.appstore.appstore.StoreTestSupport.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.com.systemserverapp.SystemAppService;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bm.library.PhotoView;
import com.example.appstore.appstore.R;
import com.example.appstore.appstore.StoreTestSupport;
import com.example.appstore.appstore.receivers.AppChangedReceiver;
import com.example.appstore.appstore.utils.DownloadUtil;
import com.example.appstore.appstore.utils.FileUtil;
import com.example.appstore.appstore.utils.SpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import storeserver.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class AppDetailTest {
    private static final String PKG = "com.example.quickpay";
    /** The download folder the app names. */
    private static final File APK = new File("/sdcard/log/" + PKG + "-21.apk");
    /**
     * The partial file is the APK path with 1 appended, for example com.example.quickpay-21.apk1,
     * so the pause and delete checks look at both names.
     */
    private static final File PART = new File(APK.getPath() + "1");
    /** Another app's finished package in the same folder. */
    private static final File OTHER = new File("/sdcard/log/com.example.calc-3.apk");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StoreServer store;
    private final Context ctx = StoreTestSupport.context();

    @Before
    public void setUp() throws Exception {
        // QuickPay's APK made large enough (1 MB) that a tap lands while it is still downloading.
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get("stubs/storeserver/store.json")), StandardCharsets.UTF_8));
        // fillerKb on the first app grows its APK to 1024 kB, which the detail screen later shows
        // as 1M.
        data.getJSONArray("apps").getJSONObject(0).put("fillerKb", 1024);
        File file = tmp.newFile("store.json");
        Files.write(file.toPath(), data.toJSONString().getBytes(StandardCharsets.UTF_8));
        store = StoreTestSupport.startStore(file);
        // The receiver is registered in each test because the manifest registration lacks the
        // package data scheme.
        registerAppChangedReceiver(ctx);
        // mkdirs creates the folder, and the deletes clear files left behind by an earlier test.
        APK.getParentFile().mkdirs();
        APK.delete();
        PART.delete();
    }

    @After
    public void tearDown() {
        // Waiting until no download runs keeps a transfer from hitting the stopped server or
        // writing files after they are deleted.
        await(() -> !DownloadUtil.get().getDownLoadState());
        store.stop();
        APK.delete();
        PART.delete();
        OTHER.delete();
    }

    /** The QuickPay row of the all-apps list, as the list shows it. */
    private View row() {
        AppListActivity list = Robolectric.buildActivity(AppListActivity.class).setup().get();
        ListView lv = list.findViewById(R.id.loadmore_listview);
        // Waits until the list has child views and its adapter holds more than one item.
        await(() -> lv.getChildCount() > 0 && lv.getAdapter().getCount() > 1);
        for (int i = 0; i < lv.getChildCount(); i++) {
            // Rows are matched by their title text, so the order of apps in the store data does
            // not matter.
            if (((TextView) lv.getChildAt(i).findViewById(R.id.app_title)).getText().toString().equals("QuickPay")) {
                return lv.getChildAt(i);
            }
        }
        // Only child views currently laid out are searched; a QuickPay row that is not among them
        // counts as missing.
        throw new AssertionError("no QuickPay row");
    }

    private ActivityController<AppDetailActivity> openDetail() {
        View row = row();
        row.performClick();
        // The click starts the detail screen on the application, so the intent is read there and
        // replayed into a real AppDetailActivity.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AppDetailActivity.class, intent).setup();
    }

    /**
     * AppChangedReceiver as the manifest declares it: Robolectric registers manifest receivers with
     * their actions only, so package: broadcasts would never reach it.
     */
    public static void registerAppChangedReceiver(Context ctx) {
        IntentFilter filter = new IntentFilter();
        // The fourth action is a plain string, not an Intent constant.
        for (String action : new String[]{Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REMOVED,
                Intent.ACTION_PACKAGE_REPLACED, "ACTION_PACKAGE_INSTALL_FAILED"}) {
            filter.addAction(action);
        }
        // With a data scheme, the filter matches only intents that carry package: data, such as
        // the package broadcasts.
        filter.addDataScheme("package");
        ctx.registerReceiver(new AppChangedReceiver(), filter);
    }

    private static void freeSpace() {
        // Registers 100000 free blocks for external storage; without this the download is refused
        // for lack of space, as withoutFreeSpaceNothingIsDownloaded shows.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }

    private String text(Button b) {
        return b.getText().toString();
    }

    @Test
    public void detailShowsTheAppAndAScreenshotOpensZoomable() {
        AppDetailActivity detail = openDetail().get();
        assertEquals("QuickPay", ((TextView) detail.findViewById(R.id.appname)).getText().toString());
        assertEquals("2.1", ((TextView) detail.findViewById(R.id.appversion)).getText().toString());
        // The 1024 kB filler is shown as 1M.
        assertEquals("1M", ((TextView) detail.findViewById(R.id.tv_app_size)).getText().toString());
        assertEquals(ctx.getString(R.string.download), text(detail.findViewById(R.id.install)));
        RecyclerView shots = detail.findViewById(R.id.screenshotslider);
        // Both screenshot views must be laid out before the second one can be clicked.
        await(() -> shots.getChildCount() == 2);

        shots.getChildAt(1).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        // The clicked screenshot's address is passed in the shared extra.
        assertTrue(intent.getStringExtra("shared").endsWith("/files/shot/" + PKG + "-1.png"));
        ImageActivity image = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
        assertTrue(image.findViewById(R.id.iv_image) instanceof PhotoView);
    }

    @Test
    public void detailDownloadsThenHandsTheApkToTheInstallerThenOpens() {
        freeSpace();
        ActivityController<AppDetailActivity> c = openDetail();
        Button button = c.get().findViewById(R.id.install);
        button.performClick();
        // A percentage text shows the download had started before the install intent appears.
        await(() -> text(button).endsWith("%"));
        // peek leaves the intent in place for getNextStartedActivity below.
        await(() -> shadowOf(c.get()).peekNextStartedActivity() != null);
        assertTrue(APK.isFile());

        Intent installer = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());

        // The system installs it; the screen shows Open when the user comes back.
        install(PKG, 21);
        // Pausing and resuming makes the screen check the now installed version 21 again.
        c.pause().resume();
        await(() -> text(button).equals(ctx.getString(R.string.open)));
    }

    @Test
    public void pauseOnTheDetailStopsTheDownloadAndATapStartsItAgain() throws Exception {
        freeSpace();
        // Another app's package in the same folder must survive QuickPay's cleanup.
        Files.write(OTHER.toPath(), new byte[]{'P', 'K'});
        Button button = openDetail().get().findViewById(R.id.install);
        button.performClick();
        // The pattern matches 1 to 99 percent, so the transfer is under way and not yet complete.
        await(() -> text(button).matches("[1-9][0-9]?%"));
        button.performClick();
        await(() -> text(button).equals(ctx.getString(R.string.download)));
        // The download stops: no more progress once its files were deleted.
        await(() -> {
            // Each poll also checks that the button never goes back to a percentage while the
            // download winds down.
            assertEquals(ctx.getString(R.string.download), text(button));
            return !DownloadUtil.get().getDownLoadState();
        });
        // One more idle runs any progress update still queued, which must not change the text.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ctx.getString(R.string.download), text(button));
        // Both the APK and its partial file must be gone after the pause on the detail screen.
        assertFalse(APK.exists() || PART.exists());
        assertTrue(OTHER.isFile());

        // A third tap downloads again, since both files were deleted, and ends with the file
        // present and the Install text shown.
        button.performClick();
        await(() -> APK.isFile() && text(button).equals(ctx.getString(R.string.install)));
    }

    @Test
    public void rowInstallTapReturnsAtOnceAndAShortPackageTakesOnlyItsOwnFiles() throws Exception {
        // Writes a two-byte APK and records its size as 2 under "size" plus the file name, so the
        // row treats the file as complete and offers Install.
        Files.write(APK.toPath(), new byte[]{'P', 'K'});
        Files.write(OTHER.toPath(), new byte[]{'P', 'K'});
        SpUtils.putLong(ctx, "size" + APK.getName(), 2L);
        Button button = row().findViewById(R.id.inner_button);
        await(() -> text(button).equals(ctx.getString(R.string.install)));
        // The tap must return within five seconds of uptime, so it must not block the main thread.
        long start = SystemClock.uptimeMillis();
        button.performClick();
        assertTrue(SystemClock.uptimeMillis() - start < 5000);

        // The package on disk is shorter than its download said.
        SpUtils.putLong(ctx, "size" + APK.getName(), 3L);
        // Recording 3 bytes against the 2 on disk makes the file look short; this tap must then
        // delete it but leave the other app's file.
        button.performClick();
        assertFalse(APK.exists());
        assertTrue(OTHER.isFile());
    }

    @Test
    public void withoutFreeSpaceNothingIsDownloaded() {
        Button button = openDetail().get().findViewById(R.id.install);
        // freeSpace is not called here, so the space check fails, and the toast appears once the
        // looper runs.
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ctx.getString(R.string.out_of_space_memory), ShadowToast.getTextOfLatestToast());
        // No download runs, and neither a partial nor a full file is written.
        assertFalse(DownloadUtil.get().getDownLoadState() || PART.exists() || APK.exists());
    }

    @Test
    public void rowPausesResumesAndInstallsThroughTheSystemApp() throws Exception {
        // Registers free space, then hands the system app's binder to bindService for its
        // component, so the silent install can bind to it.
        freeSpace();
        // The terminal's system app, bound by utils.SilentInstallApk.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("cn.com.systemserverapp", "cn.com.systemserverapp.SystemAppService"),
                Robolectric.setupService(SystemAppService.class).onBind(null));
        Button button = row().findViewById(R.id.inner_button);
        button.performClick();
        await(() -> text(button).matches("[1-9][0-9]?%"));
        button.performClick();
        // Once paused, the row shows the continue text, and the download must have stopped before
        // the partial file is measured.
        await(() -> text(button).equals(ctx.getString(R.string.goon)) && !DownloadUtil.get().getDownLoadState());
        long kept = PART.length();
        // A kept part that is non-empty and under 1 MB shows that the pause happened in the middle
        // of the transfer.
        assertTrue(kept > 0 && kept < 1024 * 1024);

        // Tapping continue resumes the download from the kept part; the install then goes through
        // the bound system app.
        button.performClick();
        // Runs the main looper until the system app is bound; its install report is then held
        // back until the package is known, as the framework registers a package before saying so.
        await(() -> SpUtils.getBoolean(ctx, "isBindSuccess"));
        // Polls the recorded broadcasts directly for up to ten seconds; the looper is not idled in
        // this loop.
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .noneMatch(i -> Intent.ACTION_PACKAGE_ADDED.equals(i.getAction()) && PKG.equals(i.getData().getSchemeSpecificPart()))) {
            // Fails once ten seconds pass without a PACKAGE_ADDED broadcast for QuickPay.
            assertTrue("no install report", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        assertTrue(APK.isFile());
        // Registers the package with the shadow package manager so the row can switch to Open.
        install(PKG, 21);
        await(() -> text(button).equals(ctx.getString(R.string.open)));
    }
}
