/*
 * Checks how KillerActivity starts up: the login for the device serial, the four-page ViewPager
 * with its tab bar, the dialog shown when login fails, and the start of the MQTT push service. It
 * also checks BaseActivity's runtime permission callbacks. Each test starts the server it needs,
 * which may be a StoreServer, a moquette broker or a bare JDK HttpServer with a fixed reply, and
 * points the app at it either through startStore or by writing AppStore_IP with SpUtils. The
 * serial is changed by reflection on a static in NetService, so tearDown puts the default serial
 * back and disconnects the MQTT singleton before stopping the servers.
 */
package com.example.appstore.appstore.activity;

import static com.example.appstore.appstore.StoreTestSupport.await;
import static com.example.appstore.appstore.StoreTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.example.appstore.appstore.R;
import com.example.appstore.appstore.StoreTestSupport;
import com.example.appstore.appstore.service.KeepLiveService;
import com.example.appstore.appstore.service.MyMqttService;
import com.example.appstore.appstore.service.NetService;
import com.example.appstore.appstore.utils.SpUtils;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import storeserver.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class KillerActivityTest {
    /**
     * The text color that a selected tab shows, compared against getCurrentTextColor.
     */
    private static final int SELECTED = Color.rgb(0, 101, 231);

    /**
     * Each server is null unless the test started it, and tearDown stops only those that are set.
     */
    private StoreServer store;
    private Server broker;
    private HttpServer other;

    @After
    public void tearDown() throws Exception {
        // The static field outlives the test, so a changed serial would otherwise carry over into
        // later tests.
        setSerial(StoreTestSupport.SERIAL);
        // The MQTT client is a singleton, so it is disconnected here to keep it from carrying a
        // connection into the next test.
        MyMqttService.getInstance(context()).disconnect();
        if (store != null) {
            store.stop();
        }
        if (broker != null) {
            broker.stopServer();
        }
        if (other != null) {
            // Stops with no delay, dropping any open exchange.
            other.stop(0);
        }
    }

    @Test
    public void knownSerialLogsInAndShowsFourPagesWithTheTabBar() throws Exception {
        store = StoreTestSupport.startStore(null);
        KillerActivity a = start();

        ViewPager pager = a.findViewById(R.id.viewpager);
        // The first page is current at start, and tab0 carries the selected color.
        assertEquals(0, page(pager));
        assertTrue(a.findViewById(R.id.tab3).isShown());
        assertEquals(SELECTED, ((TextView) a.findViewById(R.id.tab0_text)).getCurrentTextColor());
        // The store recorded a login time for the default serial, which shows the login request
        // reached it.
        assertNotNull(store.devices.get(StoreTestSupport.SERIAL).get("loginTime"));
        // pushType "1" from /system/getParameter: the MQTT channel and the keep-alive service are started
        List<String> started = new ArrayList<>();
        // Every service started up to MyMqttService is collected, so KeepLiveService is found even
        // if it started earlier.
        for (Intent i : startedServices(MyMqttService.class)) {
            started.add(i.getComponent().getClassName());
        }
        assertTrue(started.contains(KeepLiveService.class.getName()));
        assertEquals("tcp://127.0.0.1:1883", SpUtils.getString(a, "mqtturl"));
    }

    @Test
    public void tappingATabTurnsThePageAndSwipingMarksTheTab() throws Exception {
        store = StoreTestSupport.startStore(null);
        KillerActivity a = start();
        ViewPager pager = a.findViewById(R.id.viewpager);

        // Tabs 3, 1 and 2 are clicked in that order, so each click jumps pages in either
        // direction, not just to a neighbour.
        for (int i : new int[]{3, 1, 2}) {
            a.findViewById(new int[]{R.id.tab0, R.id.tab1, R.id.tab2, R.id.tab3}[i]).performClick();
            assertEquals(i, page(pager));
        }

        // Tab 2 is current at this point. A drag from 90% to 10% of the width moves to page 3 and
        // marks tab3 alone; the drag back to page 2 marks tab2 again.
        drag(pager, 0.9f, 0.1f);
        assertEquals(3, page(pager));
        assertEquals(SELECTED, ((TextView) a.findViewById(R.id.tab3_text)).getCurrentTextColor());
        assertTrue(SELECTED != ((TextView) a.findViewById(R.id.tab2_text)).getCurrentTextColor());
        drag(pager, 0.1f, 0.9f);
        assertEquals(SELECTED, ((TextView) a.findViewById(R.id.tab2_text)).getCurrentTextColor());
    }

    @Test
    public void unknownSerialShowsTheDialogWhoseSetIpOpensSetIPActivity() throws Exception {
        store = StoreTestSupport.startStore(null);
        // A serial the store does not know, so the login is refused.
        setSerial("N5000999999");
        KillerActivity a = Robolectric.buildActivity(KillerActivity.class).setup().get();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Unknown device N5000999999"));
        // The dialog cannot be dismissed, and no pager has been inflated behind it.
        assertFalse(shadowOf(dialog).isCancelable());
        assertNull(a.findViewById(R.id.viewpager));
        // The negative button is the Set IP choice.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(a).getNextStartedActivity();
        // Intents with no component are skipped until the explicit one for SetIPActivity comes up.
        while (next.getComponent() == null) { // the permission request comes first
            next = shadowOf(a).getNextStartedActivity();
        }
        assertEquals(SetIPActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void exitOnTheDialogFinishes() throws Exception {
        store = StoreTestSupport.startStore(null);
        setSerial("N5000999999");
        KillerActivity a = Robolectric.buildActivity(KillerActivity.class).setup().get();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        // The positive button is exit, which finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void aRefusalWithoutRespMsgStillShowsTheDialog() throws Exception {
        // Port 0 takes any free port. The reply has respCode 99 and a message field but no
        // respMsg, and the dialog is expected to carry that message text.
        other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", ex -> {
            byte[] body = "{\"respCode\":\"99\",\"message\":\"Terminal disabled\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        other.start();
        SpUtils.putString(context(), "AppStore_IP", "http://127.0.0.1:" + other.getAddress().getPort());
        Robolectric.buildActivity(KillerActivity.class).setup();

        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Terminal disabled"));
    }

    @Test
    public void anEmptyReplyShowsTheDialog() throws Exception {
        other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", ex -> {
            // A length of -1 sends the headers with no body at all.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        other.start();
        SpUtils.putString(context(), "AppStore_IP", "http://127.0.0.1:" + other.getAddress().getPort());
        Robolectric.buildActivity(KillerActivity.class).setup();

        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    @Test
    public void noServerShowsTheDialog() throws Exception {
        // Port 1 is expected to have no listener, so the connection fails before any reply
        // arrives.
        SpUtils.putString(context(), "AppStore_IP", "http://127.0.0.1:1");
        Robolectric.buildActivity(KillerActivity.class).setup();

        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    @Test
    public void thePushClientConnectsToTheBrokerAndReportsTheDeviceOnline() throws Exception {
        broker = StoreTestSupport.startBroker();
        // The broker starts first so that dataFileFor can put its address into the store's data.
        store = StoreTestSupport.startStore(StoreTestSupport.dataFileFor(broker));
        start();
        Intent push = null;
        // Keeps the last started intent whose component is MyMqttService.
        for (Intent i : startedServices(MyMqttService.class)) {
            push = i.getComponent().getClassName().equals(MyMqttService.class.getName()) ? i : push;
        }
        // The service is built from that very intent and its start command is run with flags 0 and
        // startId 1.
        Robolectric.buildService(MyMqttService.class, push).create().startCommand(0, 1);

        await(() -> MyMqttService.getInstance(context()).isConnect());
        // After the client connects, the store marks the device's status as "1".
        await(() -> "1".equals(store.devices.get(StoreTestSupport.SERIAL).getString("status")));
    }

    /** Two permissions asked for, one granted and one refused, then asked for again: one answer each time. */
    @Test
    public void permissionAnswersComeOnceAndGrantedOnlyWhenAllAre() {
        // The activity exists so that the permission result can be delivered to it below.
        BaseActivity a = Robolectric.buildActivity(BaseActivity.class).setup().get();
        String[] both = {Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS};
        List<String> heard = new ArrayList<>();
        BaseActivity.PermissionListener listener = new BaseActivity.PermissionListener() {
            @Override
            public void granted() {
                heard.add("granted");
            }

            @Override
            public void denied(List<String> deniedPermission) {
                heard.add("denied " + deniedPermission);
            }
        };
        BaseActivity.requestRuntimePermissions(both, listener);
        // Request code 1 with CAMERA granted and READ_CONTACTS denied yields exactly one entry:
        // "denied [READ_CONTACTS]".
        a.onRequestPermissionsResult(1, both, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // CAMERA is now granted to the app, while READ_CONTACTS is still missing.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.CAMERA);
        BaseActivity.requestRuntimePermissions(both, listener);
        // The second request, with no result delivered, adds nothing, so the list keeps its single
        // entry.
        assertEquals(List.of("denied [" + Manifest.permission.READ_CONTACTS + "]"), heard);
    }

    private static KillerActivity start() {
        KillerActivity a = Robolectric.buildActivity(KillerActivity.class).setup().get();
        // The pager appears only after a successful login; a refused login shows the dialog
        // instead.
        await(() -> a.findViewById(R.id.viewpager) != null);
        return a;
    }

    private static int page(ViewPager pager) {
        // A width of zero means the pager has not been laid out yet, and checking it also guards
        // the division below. For example, a width of 480 with scrollX 1440 gives page 3.
        assertTrue(pager.getWidth() > 0);
        return pager.getScrollX() / pager.getWidth();
    }

    /** A finger drawn across the pager from one fraction of its width to another. */
    private static void drag(ViewPager pager, float from, float to) {
        // DOWN at t, ten MOVE events 10 ms apart, then UP at t+120. With width 480, from 0.9 to
        // 0.1 goes from 432 through 393.6 down to 48.
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f, w = pager.getWidth();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from * w, y, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, (from + (to - from) * i / 10) * w, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, to * w, y, 0));
    }

    /** The services started so far, waiting until the given one is among them. */
    private static List<Intent> startedServices(Class<?> awaited) {
        List<Intent> started = new ArrayList<>();
        // Each poll drains every service started since the last poll into the same list, so
        // intents seen earlier are kept. It returns once the awaited class is among them.
        await(() -> {
            for (Intent i; (i = shadowOf((Application) context()).getNextStartedService()) != null; ) {
                started.add(i);
            }
            return started.stream().anyMatch(i -> i.getComponent().getClassName().equals(awaited.getName()));
        });
        return started;
    }

    /** NetService reads the serial once, into a private static. */
    private static void setSerial(String sn) throws Exception {
        // The field is static, so set takes null as its target; setAccessible is needed because
        // the field is private.
        Field f = NetService.class.getDeclaredField("sn");
        f.setAccessible(true);
        f.set(null, sn);
    }
}
