/*
 * Started foreground service for the store. onStartCommand posts a notification on a
 * high-importance channel, calls startForeground, and schedules an immediate alarm broadcast to
 * AlarmReceiver. Message 20000 on handler starts a chain: log in through NetService, then fetch a
 * parameter whose type either starts MyMqttService or registers with JPush. The service is also
 * registered on EventBus, and an IS_MQCONNECT event starts MyMqttService. Helpers for locale setup
 * and permission checks sit alongside.
 */
package com.example.appstore.appstore.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.ups.JPushUPSManager;
import cn.jpush.android.ups.TokenResult;
import cn.jpush.android.ups.UPSRegisterCallBack;

import com.example.appstore.appstore.R;
import com.example.appstore.appstore.activity.AppStoreApplication;
import com.example.appstore.appstore.activity.KillerActivity;
import com.example.appstore.appstore.activity.RequestPreActivity;
import com.example.appstore.appstore.eventbus.Event;
import com.example.appstore.appstore.eventbus.EventBusUtils;
import com.example.appstore.appstore.model.GlobalConstants;
import com.example.appstore.appstore.receivers.AlarmReceiver;
import com.example.appstore.appstore.utils.SpUtils;
import com.example.appstore.appstore.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class KeepLiveService extends Service {
    private boolean netConnected = false;
    // message 20000 triggers a login
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // The handler is created with the service on the main thread, so getLogin runs there;
            // any other what value is ignored.
            if (message.what == 20000) {
                getLogin();
            }
        }
    };

    public KeepLiveService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("ghl", "KeepLiveService onCreate");
        // Registration lets onEventBus receive IS_MQCONNECT, including a sticky event posted
        // earlier.
        EventBusUtils.register(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.e("ghl", "KeepLiveService onBind");
        //这里不需要实现此方法
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("GHL", "KeepLiveService onStartCommand ");
        Intent nfIntent = new Intent(KeepLiveService.this, KillerActivity.class); // 设置PendingIntent  
        // Tapping the notification opens KillerActivity; request code and flags are both 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, nfIntent, 0);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification = null;
        // Channels exist only from API 26. Creating channel_1 again on a later start leaves the
        // existing channel in place, and the builder's channel id must match it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("channel_1",
                    "143", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(notificationChannel);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setChannelId("channel_1");
            builder.setSmallIcon(R.drawable.ic_appstore)
                    .setTicker("Lives Service Start")
                    .setContentTitle(AppStoreApplication.getContext().getString(R.string.app_name))
                    .setContentText(AppStoreApplication.getContext().getString(R.string.app_running))
                    .setContentIntent(pendingIntent)
                    .build();
            notification = builder.build();
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setContentTitle(AppStoreApplication.getContext().getString(R.string.app_name))
                    .setContentText(AppStoreApplication.getContext().getString(R.string.app_running))
                    .setContentIntent(pendingIntent)
                    .setTicker("Lives Service Start")
                    .setSmallIcon(R.drawable.ic_appstore)
                    .setContentIntent(pendingIntent)
                    .build();
            notification = builder.build();
        }
        // Notification id 1 runs the service in the foreground with this notification visible.
        startForeground(1, notification);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

        // The trigger is the current elapsed time, so the alarm is due at once.
        long triggerAtTime = SystemClock.elapsedRealtime();

        Intent i = new Intent(this, AlarmReceiver.class);
        i.setAction("intent_alarm_log");
        // With request code 0 and FLAG_UPDATE_CURRENT the same PendingIntent is reused, so each
        // onStartCommand replaces the alarm rather than adding one.
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A single exact alarm that may fire during idle; it does not repeat.
            am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pi);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Interval 2 * 60 * 60 * 1000 = 7,200,000 ms, an inexact repeat about every two hours.
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, 2 * 60 * 60 * 1000, pi);
        } else {
            // One-shot alarm on the oldest versions.
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pi);
        }
        // Returns the default restart mode from Service.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 初始化语言信息
     */
    private void initLanguage() {
        String language = SpUtils.getString(KeepLiveService.this, "language");
        Resources resources = this.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        // The stored value is compared with the GlobalConstants codes; any other value, including
        // nothing stored, falls back to English.
        if (TextUtils.equals(language, GlobalConstants.Simplified)) {
            configuration.locale = Locale.SIMPLIFIED_CHINESE;

        } else if (TextUtils.equals(language, GlobalConstants.Traditional)) {
            configuration.locale = Locale.TRADITIONAL_CHINESE;
        } else if (TextUtils.equals(language, GlobalConstants.English)) {
            configuration.locale = Locale.ENGLISH;
        } else if (TextUtils.equals(language, GlobalConstants.Russian)) {
            // Only this branch also sets the JVM default locale, and it applies the configuration
            // once before the locale is assigned and again below.
            Locale myLocale = new Locale("ru");
            Locale.setDefault(myLocale);
            getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
            configuration.locale = myLocale;
        } else {
            configuration.locale = Locale.ENGLISH;
        }
        // Applies the chosen locale to this service's Resources.
        resources.updateConfiguration(configuration, displayMetrics);
    }

    private void getPremession() {
        Intent intent = new Intent(KeepLiveService.this, RequestPreActivity.class);
        startActivity(intent);

    }

    private void getLogin() {
        Log.e("GHL", "KeepLiveService getLogin");
        // The steps run in order: a successful login leads to getParameter, and a failure stops
        // the chain.
        NetService.login(new NetService.LoginCallback() {
            @Override
            public void onSuccess() {
                //登录成功后，获取管理信息
                getParameter();
            }

            @Override
            public void onFailure(String msg) {
                // Shows a fixed message and ignores msg.
                Toast.makeText(KeepLiveService.this, "登录失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void getParameter() {
        // The serial number is read up front so the JPush callback can use it as the alias.
        String sn = Utils.getSerialNumber();
        NetService.getParameter(new NetService.ParameterCallback() {
            @Override
            public void onSuccess(String type) {
                // Type "1" or "3" starts MyMqttService, "0" registers with JPush, and any other
                // type does nothing.
                if (TextUtils.equals("3", type) || TextUtils.equals("1", type)) {
                    Intent intent = new Intent(KeepLiveService.this, MyMqttService.class);
                    startService(intent);
                } else if (TextUtils.equals("0", type)) {
                    String key = SpUtils.getString(AppStoreApplication.getContext(), "JPushKEY");
                    // The app key is read from preferences under JPushKEY.
                    JPushUPSManager.registerToken(AppStoreApplication.getContext(),
                            key, null, "", new UPSRegisterCallBack() {
                        @Override
                        public void onResult(TokenResult result) {
                            int code = result.getReturnCode();
                            Log.e("code==", code + "");
                            // The alias is set, with sequence 0, only when registration returns
                            // code 0.
                            if (code == 0) {
                                JPushInterface.setAlias(AppStoreApplication.getContext(), 0, sn);
                            }
                        }
                    });
                    // Debug mode is switched on right after registration is requested, before its
                    // result arrives.
                    JPushInterface.setDebugMode(true);
                }
            }

            @Override
            public void onFailure() {
            }
        });
    }


    /*单次权限申请*/

    public void requestRuntimePermissions(String[] permissions, PermissionListener listener) {
        // Checks each permission against the application context. listener.granted runs once for
        // every permission already held, so three held permissions call it three times; denied
        // ones are collected in the list.
        List<String> deniedPermissionList = new ArrayList<>() ;
        for(String permission :permissions) {
            int result = ContextCompat.checkSelfPermission(this.getApplicationContext(), permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                deniedPermissionList.add(permission);
            } else {
                listener.granted();
            }
        }
        if (!deniedPermissionList.isEmpty()) {
        }
    }

    /**
     * Callback used by requestRuntimePermissions.
     */
    public interface PermissionListener {
        void granted();
        void denied(List<String> deniedPermissionList);
    }

    /**
     * @param event
     * @Subscribe:订阅事件
     * threadMode = ThreadMode.MAIN：主线程处理事件
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventBus(Event event) {
        // Dispatches on the event's action string; actions other than IS_MQCONNECT are only
        // logged.
        String key = event.getAction();
        Log.e("MyMqttService", "onEventBus接收" + key);
        switch (key) {
            case "IS_MQCONNECT":
                Intent intent = new Intent(KeepLiveService.this, MyMqttService.class);
                // Starting a service that is already running only delivers another onStartCommand
                // to it.
                startService(intent);
                break;
        }
    }
}
