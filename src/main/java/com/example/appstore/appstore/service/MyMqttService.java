/*
 * Keeps all client state in static fields. The system-started service and the object that
 * getInstance returns therefore share one MqttAsyncClient, one callback target and one connecting
 * flag. connect reads its settings from SpUtils, closes any earlier client, builds a new one and
 * starts an asynchronous connect. It reports onConnected after a successful connect and
 * onConnectFailed after any failure. Every IPushBack call is posted to the main-thread handler and
 * skipped when no callback is set.
 */
package com.example.appstore.appstore.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.example.appstore.appstore.eventbus.Event;
import com.example.appstore.appstore.eventbus.EventBusUtils;
import com.example.appstore.appstore.interfaces.IPushClient;
import com.example.appstore.appstore.model.GlobalConstants;
import com.example.appstore.appstore.model.PushMsgBean;
import com.example.appstore.appstore.utils.SpUtils;
import com.example.appstore.appstore.utils.Utils;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;

/**
 * The MQTT push channel. Starting the service connects the one shared client to the broker(s),
 * user, password and qos that NetService.getParameter stored; the client subscribes to the topic
 * named by the terminal's serial number and hands each message, a PushMsgBean in JSON, to the
 * callback. A lost connection posts "IS_MQCONNECT", on which KeepLiveService starts this service
 * again. Callbacks run on the main thread.
 */
public class MyMqttService extends Service implements IPushClient {
    private static final String TAG = "MyMqttService";
    /**
     * Static main-looper handler that moves events from Paho's callback threads onto the UI
     * thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static MyMqttService instance;
    /**
     * The application context from the first getInstance call, so it outlives any activity passed
     * in.
     */
    private static Context context;
    private static MqttAsyncClient client;
    /**
     * volatile because the action listener clears it on Paho's threads, while connect reads it
     * under the lock.
     */
    private static volatile boolean connecting;
    /**
     * Static, so there is one callback receiver at a time, and setPushCallBack replaces the
     * previous one.
     */
    private static IPushBack pushBack;

    /**
     * Synchronized, so concurrent first calls create one instance and fix one context; contexts
     * passed to later calls are ignored.
     */
    public static synchronized IPushClient getInstance(Context ctx) {
        if (context == null) {
            context = ctx.getApplicationContext();
        }
        if (instance == null) {
            instance = new MyMqttService();
        }
        return instance;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        getInstance(this).connect();
        // START_STICKY asks the system to recreate the service after it is killed and to call
        // onStartCommand again, which reconnects.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void setPushCallBack(IPushBack pushCallBack) {
        pushBack = pushCallBack;
    }

    @Override
    public boolean isConnect() {
        return client != null && client.isConnected();
    }

    @Override
    public synchronized void connect() {
        // Returns early while a connect is in flight, so repeated starts do not open a second
        // client.
        if (isConnect() || connecting) {
            return;
        }
        String urls = SpUtils.getString(context, GlobalConstants.MQTTURL);
        if (TextUtils.isEmpty(urls)) {
            Log.e(TAG, "no MQTT server set");
            // A missing setting is reported through the same callback as a broker failure instead
            // of being thrown.
            onConnectFailed();
            return;
        }
        // A comma-separated list: two entries give two URIs that Paho tries in turn, while the
        // client itself is created with the first.
        String[] serverUris = urls.split(",");
        // Clamped to 0..2, so a stored 5 becomes 2 and -1 becomes 0.
        int qos = Math.max(0, Math.min(2, SpUtils.getInt(context, GlobalConstants.QOS)));
        // The serial number serves as both client id and topic. Under MQTT a second connection
        // with the same client id pushes the first one off the broker.
        String topic = Utils.getSerialNumber();
        MqttConnectOptions options = new MqttConnectOptions();
        options.setServerURIs(serverUris);
        // With a clean session the broker keeps no subscriptions across connects, which is why
        // onSuccess subscribes every time.
        options.setCleanSession(true);
        options.setConnectionTimeout(10);
        options.setKeepAliveInterval(60);
        String username = SpUtils.getString(context, GlobalConstants.USERNAME);
        String password = SpUtils.getString(context, GlobalConstants.PASSWORD);
        if (!TextUtils.isEmpty(username)) {
            options.setUserName(username);
        }
        // A null password leaves it unset, while an empty string is still sent as an empty
        // password.
        if (password != null) {
            options.setPassword(password.toCharArray());
        }
        try {
            if (client != null) {
                // Closes the old client before it is replaced, so its threads and callback stop;
                // close(true) forces this even while it is connected.
                client.close(true);
            }
            // MemoryPersistence keeps in-flight message state only in memory, so it is lost when
            // the process ends.
            client = new MqttAsyncClient(serverUris[0].trim(), topic, new MemoryPersistence());
            client.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable cause) {
                    Log.e(TAG, "connection lost", cause);
                    handler.post(() -> {
                        if (pushBack != null) {
                            pushBack.connectionLost();
                        }
                    });
                    // Posted sticky, so a subscriber that registers later still receives the last
                    // connection state.
                    EventBusUtils.sendEvent(new Event<>(GlobalConstants.IS_MQCONNECT, false));
                }

                @Override
                public void messageArrived(String t, MqttMessage message) {
                    String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
                    Log.e(TAG, "message " + payload);
                    // Parsing runs on Paho's thread; only delivery to the callback moves to the
                    // main thread.
                    final PushMsgBean bean = JSON.parseObject(payload, PushMsgBean.class);
                    handler.post(() -> {
                        if (pushBack != null) {
                            pushBack.onMessageArrived(bean);
                        }
                    });
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            // Set before connect, so a second call during the handshake returns early; every
            // outcome below clears it.
            connecting = true;
            client.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    connecting = false;
                    try {
                        // Subscribes after each successful connect; a failure here is only logged,
                        // and onConnected is still reported.
                        client.subscribe(topic, qos);
                    } catch (MqttException e) {
                        Log.e(TAG, "subscribe failed", e);
                    }
                    handler.post(() -> {
                        if (pushBack != null) {
                            pushBack.onConnected();
                        }
                    });
                }

                @Override
                public void onFailure(IMqttToken token, Throwable e) {
                    connecting = false;
                    Log.e(TAG, "connect failed", e);
                    onConnectFailed();
                }
            });
        } catch (MqttException e) {
            // Reached when creating the client or starting the connect throws right away, before
            // any listener runs.
            connecting = false;
            Log.e(TAG, "connect failed", e);
            onConnectFailed();
        }
    }

    private static void onConnectFailed() {
        handler.post(() -> {
            if (pushBack != null) {
                pushBack.onConnectFailed();
            }
        });
    }

    @Override
    public synchronized void disconnect() {
        if (client == null) {
            return;
        }
        try {
            // Only a connected client is disconnected, and the client object is kept, so a later
            // connect closes and replaces it.
            if (client.isConnected()) {
                client.disconnect();
            }
        } catch (MqttException e) {
            Log.e(TAG, "disconnect failed", e);
        }
    }
}
