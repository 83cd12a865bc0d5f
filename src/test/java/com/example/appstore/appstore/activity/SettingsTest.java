/*
 * Exercises the settings screen and the screens it starts: version, language and cache display,
 * the server address editor, language switching across all open screens, cache cleaning, fetching
 * push parameters and the memory cleaner. Screens left over from earlier tests stay in the same
 * process, so quietEarlierScreens unregisters them from EventBus. After a recreation, live finds
 * the newest surviving instance of a screen. Files that logFile writes under /sdcard/log feed the
 * cache size, and stop removes them, stops the server and restores the default locale that a
 * language switch changes.
 */
package com.example.appstore.appstore.activity;

import static com.example.appstore.appstore.StoreTestSupport.await;
import static com.example.appstore.appstore.StoreTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.renvenix.Downloader.DownLoader;
import app.renvenix.Downloader.DownLoaderTest;
import app.renvenix.SystemHelper.ShadowProcessMemory;
import app.renvenix.SystemHelper.SystemHelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.appstore.appstore.R;
import com.example.appstore.appstore.StoreTestSupport;
import com.example.appstore.appstore.model.GlobalConstants;
import com.example.appstore.appstore.service.KeepLiveService;
import com.example.appstore.appstore.service.MyMqttService;
import com.example.appstore.appstore.service.NetService;
import com.example.appstore.appstore.utils.FileUtil;
import com.example.appstore.appstore.utils.SpUtils;
import com.example.appstore.appstore.view.HeadBar;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import storeserver.StoreServer;

/** The settings screen and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Directory whose files count as cache; the tests place files of chosen sizes here through
     * logFile.
     */
    private static final File LOG = new File("/sdcard/log");
    /**
     * Captured per test so that stop can undo the locale a language switch installs.
     */
    private final Locale locale = Locale.getDefault();
    private StoreServer server;

    /** Screens of earlier tests stay registered for the String events; only this test's screens take them. */
    @Before
    public void quietEarlierScreens() {
        // Every entry in the static list is unregistered, live or destroyed, before this test's
        // own screens register.
        for (int i = 0; i < app.renvenix.Activity.Activity.length(); i++) {
            EventBus.getDefault().unregister(app.renvenix.Activity.Activity.get(i));
        }
    }

    @After
    public void stop() {
        // Stays null in the memory-cleaner test, which never starts a server.
        if (server != null) {
            server.stop();
        }
        Locale.setDefault(locale);
        // Only the file names these tests create are deleted; LOG itself and any other files in it
        // are left.
        for (String name : new String[]{"a.apk", "part1", "b.apk"}) {
            new File(LOG, name).delete();
        }
    }

    private static SettingActivity settings() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The newest live instance of the class in app.renvenix.Activity's list. */
    private static <T> T live(Class<T> type) {
        // Scans from the end so the most recently added instance wins, skipping the destroyed ones
        // that recreation leaves behind.
        for (int i = app.renvenix.Activity.Activity.length() - 1; i >= 0; i--) {
            app.renvenix.Activity.Activity a = app.renvenix.Activity.Activity.get(i);
            if (type.isInstance(a) && !a.isDestroyed()) {
                return type.cast(a);
            }
        }
        throw new AssertionError("no live " + type.getSimpleName());
    }

    private static File logFile(String name, long size) throws Exception {
        assertTrue(LOG.isDirectory() || LOG.mkdirs());
        File f = new File(LOG, name);
        // setLength gives the file exactly the requested size without writing any data.
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            raf.setLength(size);
        }
        return f;
    }

    @Test
    public void headBarMenuOpensSettingsWithVersionLanguageAndCacheSize() throws Exception {
        server = StoreTestSupport.startStore(null);
        // The language is saved before the screen is built, so the screen opens in Russian without
        // a switch.
        SpUtils.putString(context(), "language", GlobalConstants.Russian);
        // Emptying LOG first leaves a.apk as the only cached file. Its 5,767,168 bytes are 5.5 ×
        // 1,048,576, which the screen shows as "5.5M".
        FileUtil.getInstance().delAllFile(LOG.getPath());
        logFile("a.apk", 5_767_168);
        AppListActivity list = Robolectric.buildActivity(AppListActivity.class).setup().get();
        HeadBar bar = list.findViewById(R.id.headbar);
        // The settings entry is an item in the head bar's toolbar menu; performIdentifierAction
        // returns true only when the item was handled.
        assertTrue(bar.mtoolbar.getMenu().performIdentifierAction(R.id.action_setting, 0));
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());

        SettingActivity s = Robolectric.buildActivity(SettingActivity.class, next).setup().get();
        // The version label is "V" followed by the package's versionName.
        assertEquals("V" + context().getPackageManager().getPackageInfo(context().getPackageName(), 0).versionName, text(s, R.id.tv_bbh));
        assertEquals("Русский", text(s, R.id.tv_language));
        assertEquals("5.5M", text(s, R.id.cachetext));
    }

    @Test
    public void addressSavedThenRestartAndShortOneRefused() throws Exception {
        server = StoreTestSupport.startStore(null);
        String before = NetService.IP;
        SettingActivity s = settings();
        s.findViewById(R.id.setip).performClick();
        SetIPActivity ip = Robolectric.buildActivity(SetIPActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
        EditText input = ip.findViewById(R.id.et_ip);

        // Four characters are rejected with the data_error toast, the address stays unchanged and
        // the screen stays open.
        input.setText("abcd");
        ip.findViewById(R.id.btn_update_ip).performClick();
        assertEquals(ip.getString(R.string.data_error), ShadowToast.getTextOfLatestToast());
        assertEquals(before, NetService.IP);
        assertFalse(ip.isFinishing());

        // A full address is applied at once to NetService.IP, saved under "AppStore_IP", and the
        // screen closes.
        input.setText("http://127.0.0.1:8090");
        ip.findViewById(R.id.btn_update_ip).performClick();
        assertEquals("http://127.0.0.1:8090", NetService.IP);
        assertEquals("http://127.0.0.1:8090", SpUtils.getString(context(), "AppStore_IP"));
        assertTrue(ip.isFinishing());
        // The restart (System.exit) is posted to the screen's handler after 2 s; it is seen queued, then dropped.
        Thread.sleep(2300);
        // The handler is a private Activity field, and hasMessagesOrCallbacks is hidden from the
        // SDK, so both are reached by reflection.
        Field field = android.app.Activity.class.getDeclaredField("mHandler");
        field.setAccessible(true);
        android.os.Handler handler = (android.os.Handler) field.get(ip);
        java.lang.reflect.Method pending = android.os.Handler.class.getMethod("hasMessagesOrCallbacks");
        assertTrue((Boolean) pending.invoke(handler));
        // Clearing the queue keeps the posted restart from ever running inside the test process.
        handler.removeCallbacksAndMessages(null);
        assertFalse((Boolean) pending.invoke(handler));
    }

    /** The main screen among them is rebuilt too (the search box's focus loss crashed it) and logs in again. */
    @Test
    public void languageSwitchedOnEveryOpenScreen() throws Exception {
        server = StoreTestSupport.startStore(null);
        KillerActivity k = Robolectric.buildActivity(KillerActivity.class).setup().get();
        await(() -> k.findViewById(R.id.viewpager) != null);
        // The main screen starts in English and the setting shows follow_system, so both are
        // checked before the switch.
        assertEquals("My apps", text(k, R.id.tab3_text));
        SettingActivity s = settings();
        assertEquals(s.getString(R.string.follow_system), text(s, R.id.tv_language));
        s.findViewById(R.id.language).performClick();
        LanguageActivity l = Robolectric.buildActivity(LanguageActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();

        l.findViewById(R.id.ll_language_ru).performClick();
        // Picking a language posts the recreation of the open screens; idling the main looper runs
        // these before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GlobalConstants.Russian, SpUtils.getString(context(), "language"));
        // The original settings screen is destroyed and replaced, so its successor is found
        // through live.
        assertTrue(s.isDestroyed());
        SettingActivity again = live(SettingActivity.class);
        assertEquals("Русский", text(again, R.id.tv_language));
        assertEquals("Очистить кэш", ((TextView) ((ViewGroup) again.findViewById(R.id.cacheclean)).getChildAt(0)).getText().toString());
        // In the recreated language screen, the marker next to the selected language is visible.
        assertEquals(View.VISIBLE, live(LanguageActivity.class).findViewById(R.id.tv_language_ru).getVisibility());
        // The recreated main screen loads its tabs again, so the label is read only after the
        // pager is back.
        KillerActivity main = live(KillerActivity.class);
        await(() -> main.findViewById(R.id.viewpager) != null);
        assertEquals("Мои", text(main, R.id.tab3_text));

        // A second switch, to traditional Chinese, must reach the recreated screens and their
        // string resources as well.
        live(LanguageActivity.class).findViewById(R.id.ll_language_TW).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("中文(繁體)", text(live(SettingActivity.class), R.id.tv_language));
        assertEquals("快取已清除", live(SettingActivity.class).getString(R.string.cache_cleaned));
    }

    @Test
    public void cacheCleaned() throws Exception {
        server = StoreTestSupport.startStore(null);
        // Resets the downloader so that tasks from other tests don't survive into the emptiness
        // check below.
        DownLoaderTest.freshDownLoader();
        com.example.appstore.appstore.model.AppInfo app = DownLoaderTest.storeApp(server, "com.example.calc", 3, "Calculator");
        DownLoaderTest.download(app, false);
        // The download has finished once its file reaches the app's size as the server reports it.
        await(() -> DownLoaderTest.file(app).length() == app.appSize);
        // A 1024-byte partial file with a matching "part" value; cleaning must delete the file and
        // reset the value to zero.
        logFile("part1", 1024);
        SpUtils.putLong(context(), "part", 1024L);
        SettingActivity s = settings();
        // This file is created after the screen opened, so cleaning must also remove files the
        // screen never counted.
        logFile("b.apk", 3 * 1024 * 1024);

        // One click removes the files, zeroes "part", drops every download task and deletes the
        // downloaded apk, and the size label becomes "0M".
        s.findViewById(R.id.cacheclean).performClick();
        assertEquals("0M", text(s, R.id.cachetext));
        assertEquals(0, LOG.listFiles().length);
        assertEquals(0L, (long) SpUtils.getLong(context(), "part"));
        assertTrue(DownLoader.getInstance().downloadTasksInSameState(DownLoader.TASK_ALL).isEmpty());
        assertFalse(DownLoaderTest.file(app).exists());
        assertEquals(s.getString(R.string.cache_cleaned), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Starts a store whose push settings are overridden, fetches parameters from the settings
     * screen and checks which service, if any, was started.
     */
    private void fetchParameters(String pushType, String jpushKey) throws Exception {
        // The store data file is read and then written to a temp file with push.pushType and
        // push.jpushKey replaced, so the original file is never changed.
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(new File("stubs/storeserver/store.json").toPath()), StandardCharsets.UTF_8));
        data.getJSONObject("push").fluentPut("pushType", pushType).fluentPut("jpushKey", jpushKey);
        File file = File.createTempFile("store", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toJSONString().getBytes(StandardCharsets.UTF_8));
        server = StoreTestSupport.startStore(file);
        SettingActivity s = settings();
        s.findViewById(R.id.parameter).performClick();
        // A dialog appears at once and closes when the fetch completes, followed by the
        // download_completes toast.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(s.getString(R.string.download_completes), ShadowToast.getTextOfLatestToast());
        Intent service = shadowOf(s).getNextStartedService();
        // Push type "1" must start MyMqttService; any other type must start no service at all.
        assertEquals("1".equals(pushType) ? MyMqttService.class.getName() : null,
                service == null ? null : service.getComponent().getClassName());
    }

    @Test
    public void parametersFetchedStartMqttOrRegisterJPush() throws Exception {
        fetchParameters("1", "");
        assertEquals("tcp://127.0.0.1:1883", SpUtils.getString(context(), "mqtturl"));
        // fetchParameters starts a new server and overwrites the field, so the first server is
        // stopped here; stop only sees the second.
        server.stop();

        fetchParameters("0", "jpush-key-1");
        // With type "0", the key from the data is stored under "JPushKEY".
        assertEquals("jpush-key-1", SpUtils.getString(context(), "JPushKEY"));
    }

    @Test
    @Config(shadows = ShadowProcessMemory.class)
    public void memoryCleanerListsAndStopsAService() throws Exception {
        // Clearing the static instance keeps a SystemHelper created by an earlier test from being
        // reused here.
        Field instance = SystemHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Application app = (Application) context();
        ComponentName other = new ComponentName("com.other.app", "com.other.app.SyncService");
        // Two running services: this app's KeepLiveService in its own process, and another
        // package's service at pid 4242.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(
                service(new ComponentName(app, KeepLiveService.class), Process.myPid()), service(other, 4242)));
        SettingActivity s = settings();
        s.findViewById(R.id.memclean).performClick();
        MemCleanerActivity m = Robolectric.buildActivity(MemCleanerActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView processes = m.findViewById(R.id.processlist);
        RecyclerView services = m.findViewById(R.id.servicelist);
        // The list shows one process row per service, with the app's own first under its app_name
        // label.
        assertEquals(2, processes.getChildCount());
        assertEquals(app.getString(R.string.app_name), ((TextView) processes.getChildAt(0).findViewById(R.id.processname)).getText().toString());
        assertEquals("2M", ((TextView) processes.getChildAt(0).findViewById(R.id.size)).getText().toString());
        assertEquals(2, services.getChildCount());
        // Service names are shown relative to their package, so only ".SyncService" remains.
        assertEquals(".SyncService", ((TextView) services.getChildAt(1).findViewById(R.id.servicename)).getText().toString());
        // The clean button starts out disabled.
        assertFalse(m.findViewById(R.id.clean).isEnabled());

        // The kill button on the second row stops exactly the other package's service and nothing
        // else.
        services.getChildAt(1).findViewById(R.id.kill).performClick();
        assertEquals(other, shadowOf(app).getNextStoppedService().getComponent());
        assertNull(shadowOf(app).getNextStoppedService());
    }

    /**
     * Builds a RunningServiceInfo owned by this app's uid, whose process name is the component's
     * package.
     */
    private static ActivityManager.RunningServiceInfo service(ComponentName name, int pid) {
        ActivityManager.RunningServiceInfo s = new ActivityManager.RunningServiceInfo();
        s.service = name;
        s.pid = pid;
        s.uid = Process.myUid();
        s.process = name.getPackageName();
        return s;
    }
}
