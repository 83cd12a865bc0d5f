package com.example.appstore.appstore;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.example.appstore.appstore.receivers.AppChangedReceiver;
import com.example.appstore.appstore.service.NetService;
import com.example.appstore.appstore.utils.SpUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import storeserver.StoreServer;

/**
 * Shared by the app's tests: the store stand-in on a free loopback port, the app pointed at it as
 * SetIPActivity would, and a wait that runs the main looper while NetService's threads work.
 */
public final class StoreTestSupport {

    public static final String SERIAL = "N5000123456";

    private StoreTestSupport() {
    }

    /** Starts the stand-in with the given data file (null: stubs/storeserver/store.json) and sets AppStore_IP to it. */
    public static StoreServer startStore(File data) throws Exception {
        ShadowBuild.setSerial(SERIAL);
        // SpUtils keeps the first application's preferences in a static; each test's application starts afresh.
        java.lang.reflect.Field prefs = SpUtils.class.getDeclaredField("sharedPreferences");
        prefs.setAccessible(true);
        prefs.set(null, null);
        // AppChangedReceiver's listeners and EventBus's default bus are static too: an earlier test's screens would answer
        // this test's package broadcasts and events (a leftover My apps page re-ran the silent install on each one).
        java.lang.reflect.Field listeners = AppChangedReceiver.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(null)).clear();
        java.lang.reflect.Field bus = org.greenrobot.eventbus.EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        StoreServer server = new StoreServer(0, data != null ? data : new File("stubs/storeserver/store.json"));
        server.start();
        String ip = "http://127.0.0.1:" + server.port();
        SpUtils.putString(context(), "AppStore_IP", ip);
        NetService.IP = ip;
        return server;
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Installs the package at the version on the application's shadow package manager. */
    public static PackageInfo install(String pkg, int versionCode) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionCode = versionCode;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        shadowOf(context().getPackageManager()).installPackage(pi);
        return pi;
    }

    /** A login callback that adds "ok" or the error message to results. */
    public static NetService.LoginCallback into(List<String> results) {
        return new NetService.LoginCallback() {
            @Override
            public void onSuccess() {
                results.add("ok");
            }

            @Override
            public void onFailure(String errmsg) {
                results.add(errmsg);
            }
        };
    }

    /** A copy of stubs/storeserver/store.json, changed by edit, in a temp file for startStore. */
    public static File dataFile(Consumer<JSONObject> edit) throws Exception {
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(new File("stubs/storeserver/store.json").toPath()), StandardCharsets.UTF_8));
        edit.accept(data);
        File file = File.createTempFile("store", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toJSONString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** An MQTT broker (moquette, anonymous, in memory) on a free loopback port; stop it with stopServer(). */
    public static Server startBroker() throws Exception {
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", String.valueOf(port));
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        Server broker = new Server();
        broker.startServer(new MemoryConfig(p));
        return broker;
    }

    /** The data file for a broker from startBroker: /system/getParameter hands out its address. */
    public static File dataFileFor(Server broker) throws Exception {
        return dataFile(d -> d.getJSONObject("push").put("urls", "tcp://127.0.0.1:" + broker.getPort()));
    }
}
