package com.example.appstore.appstore.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import com.example.appstore.appstore.service.MyMqttService;
import com.example.appstore.appstore.utils.SpUtils;

/**
 * The keep-alive alarm ("intent_alarm_log") that KeepLiveService arms: it restarts the MQTT
 * client when the server chose MQTT and it is not connected, and arms itself again.
 */
public class AlarmReceiver extends BroadcastReceiver {
    public static final String ACTION = "intent_alarm_log";
    /** the repeat interval KeepLiveService uses */
    static final long INTERVAL = 2 * 60 * 60 * 1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION.equals(intent.getAction())) {
            return;
        }
        if (!TextUtils.isEmpty(SpUtils.getString(context, "mqtturl"))
                && !MyMqttService.getInstance(context).isConnect()) {
            context.startService(new Intent(context, MyMqttService.class));
        }
        Intent next = new Intent(context, AlarmReceiver.class);
        next.setAction(ACTION);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, next,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + INTERVAL, pi);
    }
}
