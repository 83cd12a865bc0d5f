package com.example.appstore.appstore;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.example.appstore.appstore.service.NetService;
import com.example.appstore.appstore.utils.SpUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.util.function.BooleanSupplier;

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
}
