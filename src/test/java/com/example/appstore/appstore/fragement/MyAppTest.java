/*
 * Robolectric tests for the My apps page, the fourth ViewPager page (index 3) of the main screen,
 * which lists installed apps the store knows, with update, open and continue buttons. setUp starts
 * a local StoreServer and registers the app-changed receiver; tests install packages with install,
 * build KillerActivity and look up rows by title. store.hold stalls the server's answers while
 * held: startWithTheListHeld lets the login through, then holds the page's list request.
 * Reflection on AppChangedReceiver.listeners and MyAppFragement.installedAppInfos lets tests see
 * when the list has arrived without running the main looper. tearDown releases hold if the test
 * thread still has it.
 */
package com.example.appstore.appstore.fragement;

import static com.example.appstore.appstore.StoreTestSupport.await;
import static com.example.appstore.appstore.StoreTestSupport.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.renvenix.Downloader.DownLoader;

import com.alibaba.fastjson.JSONObject;
import com.example.appstore.appstore.R;
import com.example.appstore.appstore.StoreTestSupport;
import com.example.appstore.appstore.activity.AppDetailActivity;
import com.example.appstore.appstore.activity.AppDetailTest;
import com.example.appstore.appstore.activity.KillerActivity;
import com.example.appstore.appstore.model.InstalledAppInfo;
import com.example.appstore.appstore.receivers.AppChangedReceiver;
import com.example.appstore.appstore.utils.SpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import storeserver.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class MyAppTest {
    private static final String PKG = "com.example.calc";
    private StoreServer store;
    /**
     * Shared by the tests for strings, broadcasts and started activities.
     */
    private final Context ctx = StoreTestSupport.context();

    @Before
    public void setUp() throws Exception {
        store = StoreTestSupport.startStore(null);
        // Registers the receiver so package add and remove broadcasts reach the page.
        AppDetailTest.registerAppChangedReceiver(ctx);
    }

    @After
    public void tearDown() {
        // A test that ends while holding store.hold would leave requests blocked; it is released
        // only when this thread holds it.
        if (store.hold.isHeldByCurrentThread()) {
            store.hold.unlock();
        }
        store.stop();
    }

    /**
     * Looks only at rows currently attached to the list, and fails with the title when none
     * matches.
     */
    private static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.app_title)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** The My apps page of a new main screen, once it lists count rows. */
    private static RecyclerView myApps(int count) {
        KillerActivity a = Robolectric.buildActivity(KillerActivity.class).setup().get();
        await(() -> a.findViewById(R.id.viewpager) != null);
        ((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(3);
        // The page's list exists only after the ViewPager has switched to it.
        await(() -> a.findViewById(R.id.applist) != null);
        RecyclerView list = a.findViewById(R.id.applist);
        // Waiting for both visibility and an exact row count means the store's answer has been
        // applied to the list.
        await(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == count);
        return list;
    }

    @Test
    public void anUpdateLeftWithAResumeFileContinuesOnATap() throws Exception {
        // Download files are named package-versionCode.apk under /sdcard/log; the resume file is
        // the same path with "1" appended.
        File apk = new File("/sdcard/log/com.example.calc-3.apk");
        File part = new File(apk.getPath() + "1");
        // The apk is removed first so the final wait proves the resumed download produced it.
        apk.delete();
        part.getParentFile().mkdirs();
        // An empty resume file on its own is enough for the row to show the continue label.
        part.createNewFile();
        try {
            // Version 2 is installed while the store offers 3, so the row has an update to
            // continue.
            install(PKG, 2);
            TextView button = row(myApps(1), "Calculator").findViewById(R.id.inner_button);
            await(() -> ctx.getString(R.string.goon).equals(button.getText().toString()));
            button.performClick();
            await(apk::isFile);
        } finally {
            apk.delete();
            part.delete();
        }
    }

    @Test
    public void pausingOneUpdateThenAnotherPausesBoth() throws Exception {
        // The server is restarted with every app padded by fillerKb 1024 and upgradeType "1", so
        // downloads last long enough to be paused.
        store.stop();
        store = StoreTestSupport.startStore(StoreTestSupport.dataFile(d -> {
            for (Object app : d.getJSONArray("apps")) {
                ((JSONObject) app).fluentPut("fillerKb", 1024).put("upgradeType", "1");
            }
        }));
        // Each name is the installed version plus one: calc 2 becomes 3, quickpay 20 becomes 21.
        String[] apks = {"com.example.calc-3.apk", "com.example.quickpay-21.apk"};
        install(PKG, 2);
        install("com.example.quickpay", 20);
        try {
            RecyclerView list = myApps(2);
            TextView[] buttons = {row(list, "Calculator").findViewById(R.id.inner_button),
                    row(list, "QuickPay").findViewById(R.id.inner_button)};
            for (TextView b : buttons) {
                b.performClick();
                // The first tap starts the download; a 1 to 99 percent label shows it is running.
                await(() -> b.getText().toString().matches("[1-9][0-9]?%"));
            }
            for (int i = 0; i < 2; i++) {
                String apk = apks[i];
                TextView b = buttons[i];
                b.performClick();
                // A second tap pauses it: the label turns to continue and the SpUtils flag keyed
                // by "/" plus the file name is false, checked for both rows in turn.
                await(() -> ctx.getString(R.string.goon).equals(b.getText().toString()) && !SpUtils.getBoolean(ctx, "/" + apk));
            }
        } finally {
            // Both the finished files and their resume files are removed, whatever the test's
            // outcome.
            for (String apk : apks) {
                new File("/sdcard/log/" + apk).delete();
                new File("/sdcard/log/" + apk + "1").delete();
            }
        }
    }

    @Test
    public void listsAnInstalledAppTheStoreKnowsAndDropsItAfterRemoval() {
        // Calculator 1.1 is installed; the store has 1.2. Shelf Stock 1.0 is installed and up to date.
        install(PKG, 2);
        install("com.example.shelf", 1);

        // Both installed apps are known to the store, so two rows are expected.
        RecyclerView list = myApps(2);
        TextView shelf = row(list, "Shelf Stock").findViewById(R.id.inner_button);
        await(() -> ctx.getString(R.string.open).equals(shelf.getText().toString()));
        View row = row(list, "Calculator");
        // The row shows the store's version, 1.2, not the installed 1.1, and offers an update.
        assertEquals("1.2", ((TextView) row.findViewById(R.id.app_version)).getText().toString());
        assertEquals(ctx.getString(R.string.updata), ((TextView) row.findViewById(R.id.inner_button)).getText().toString());

        // Tapping the text area opens the detail screen with the row's InstalledAppInfo as the
        // "AppInfo" extra.
        row.findViewById(R.id.textarea).performClick();
        Intent detail = shadowOf((Application) ctx).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(PKG, ((InstalledAppInfo) detail.getSerializableExtra("AppInfo")).appPackage);

        // The remove icon starts the system uninstall intent for the package URI.
        row.findViewById(R.id.iv_app_remove).performClick();
        Intent delete = shadowOf((Application) ctx).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + PKG, delete.getDataString());

        // The system removes it and says so.
        shadowOf(ctx.getPackageManager()).removePackage(PKG);
        // After the removal broadcast the list must drop to one row, and row throws unless Shelf
        // Stock is that row.
        ctx.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + PKG)));
        await(() -> list.getChildCount() == 1);
        row(list, "Shelf Stock");
    }

    /** A download report that comes while the list from the store is on its way to the screen. */
    @Test
    public void aDownloadReportBeforeTheListIsShownIsTakenIntoIt() throws Exception {
        install(PKG, 2);
        // The page's list request is still held by the server at this point.
        KillerActivity a = startWithTheListHeld().get();
        MyAppFragement page = myAppPage();
        store.hold.unlock();
        // Releasing the lock and polling the field off the main looper leaves the list received
        // but not yet shown.
        awaitListArrived(page);
        DownLoader.getInstance().setNotifyInterval(-1L);
        // The downloader reports a lost connection while the list is still waiting for the main
        // looper.
        DownLoader.getInstance().connectionLost(0);
        ((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(3);
        RecyclerView list = a.findViewById(R.id.applist);
        // Showing the page must still end with the one row, so the report did not break the
        // pending list.
        await(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 1);
    }

    /** Leaving the main screen before the store's list arrives. */
    @Test
    public void aListArrivingAfterTheScreenIsGoneIsDropped() throws Exception {
        install(PKG, 2);
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions from any thread are collected instead of killing the run; the previous
        // handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            ActivityController<KillerActivity> c = startWithTheListHeld();
            MyAppFragement page = myAppPage();
            // The activity is destroyed while the page's list request is still held.
            c.pause().stop().destroy();
            store.hold.unlock();
            awaitListArrived(page);
            // Gives the late answer time to be handled on other threads before checking that
            // nothing crashed.
            Thread.sleep(200);
            assertEquals(List.of(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /** Starts the main screen and builds its pages; the store holds their requests (unlock store.hold to answer them). */
    private ActivityController<KillerActivity> startWithTheListHeld() throws Exception {
        // hold is taken during setup and released just after it, so only the login is answered
        // before the wait below.
        store.hold.lock();
        ActivityController<KillerActivity> c = Robolectric.buildActivity(KillerActivity.class).setup();
        store.hold.unlock();
        // the login is answered; the pages are built once its answer is handled
        waitFor(() -> store.devices.containsKey(StoreTestSupport.SERIAL) && store.devices.get(StoreTestSupport.SERIAL).containsKey("loginTime"));
        // Taken again once the login is recorded, so the list requests of the pages built next are
        // held.
        store.hold.lock();
        await(() -> c.get().findViewById(R.id.viewpager) != null);
        return c;
    }

    private static MyAppFragement myAppPage() throws Exception {
        // The static listeners list of AppChangedReceiver is read by reflection; the first
        // MyAppFragement in it is the page.
        Field listeners = AppChangedReceiver.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        for (Object l : (List<?>) listeners.get(null)) {
            if (l instanceof MyAppFragement) {
                return (MyAppFragement) l;
            }
        }
        throw new AssertionError("no My apps page");
    }

    /** Waits, without running the main looper, until the page has the store's list. */
    private static void awaitListArrived(MyAppFragement page) throws Exception {
        // The private field stays null until the store's list has been stored in the page.
        Field list = MyAppFragement.class.getDeclaredField("installedAppInfos");
        list.setAccessible(true);
        waitFor(() -> {
            try {
                return list.get(page) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Waits up to ten seconds for the condition without running the main looper. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms; the assertion fails once ten seconds pass with the condition still
        // false.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
        }
    }
}
