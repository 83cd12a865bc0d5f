/*
 * Checks that KeepLiveService, once created and started, runs in the foreground with notification
 * 1 on "channel_1", whose tap opens KillerActivity. It also schedules an alarm that sends
 * "intent_alarm_log" to AlarmReceiver. A message of what 20000 to its handler logs in to the local
 * store, after which MyMqttService starts and the MQTT URL is saved. A false IS_MQCONNECT event
 * then starts MyMqttService once more. setUp and tearDown clear sticky events, and tearDown
 * unregisters the service from EventBus.
 */
package com.example.appstore.appstore.service;

import static com.example.appstore.appstore.StoreTestSupport.await;
import static com.example.appstore.appstore.StoreTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.example.appstore.appstore.StoreTestSupport;
import com.example.appstore.appstore.activity.KillerActivity;
import com.example.appstore.appstore.eventbus.Event;
import com.example.appstore.appstore.eventbus.EventBusUtils;
import com.example.appstore.appstore.receivers.AlarmReceiver;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowService;

import storeserver.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class KeepLiveServiceTest {
    private StoreServer store;
    /**
     * Kept in a field so tearDown can unregister the service it built.
     */
    private ServiceController<KeepLiveService> controller;

    @Before
    public void setUp() throws Exception {
        EventBus.getDefault().removeAllStickyEvents();
        store = StoreTestSupport.startStore(null);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(controller.get());
        EventBus.getDefault().removeAllStickyEvents();
        store.stop();
    }

    @Test
    public void runsInTheForegroundArmsTheAlarmLogsInAndStartsThePushChannel() {
        // Create, then one start command with flags 0 and start id 1.
        controller = Robolectric.buildService(KeepLiveService.class).create().startCommand(0, 1);
        KeepLiveService service = controller.get();
        ShadowService shadow = shadowOf(service);
        assertEquals(1, shadow.getLastForegroundNotificationId());
        Notification n = shadow.getLastForegroundNotification();
        assertEquals("channel_1", n.getChannelId());
        assertEquals(KillerActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // The next scheduled alarm's PendingIntent is checked for the intent it will fire.
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("intent_alarm_log", fired.getAction());
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());

        // login, then the parameters: the stand-in's pushType "1" starts the MQTT service
        Application app = (Application) context();
        // Message 20000 sets off the login; the record in store.devices shows it reached the
        // server.
        service.handler.sendEmptyMessage(20000);
        await(() -> store.devices.get(StoreTestSupport.SERIAL) != null
                && store.devices.get(StoreTestSupport.SERIAL).containsKey("loginTime"));
        // The service start comes only after the parameters answer, so it is awaited.
        await(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(MyMqttService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The URL taken from the parameters is saved in preferences under "mqtturl".
        assertEquals("tcp://127.0.0.1:1883", com.example.appstore.appstore.utils.SpUtils.getString(app, "mqtturl"));

        EventBusUtils.sendEvent(new Event<>("IS_MQCONNECT", false));
        // The start is checked straight after sending the event, so it happens while the event is
        // delivered.
        assertEquals(MyMqttService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The queue is empty afterwards, so the event started the service exactly once.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
