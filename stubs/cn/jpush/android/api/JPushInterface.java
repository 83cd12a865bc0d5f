// Stand-in for the JPush SDK (JPushInterface): no push service here; the alias is kept, local notifications are only logged.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

import cn.jpush.android.data.JPushLocalNotification;

public class JPushInterface {
    private static final String TAG = "JPushStandIn";
    private static volatile String alias;
    private static volatile boolean debug;

    private JPushInterface() {
    }

    public static void setAlias(Context context, int sequence, String alias) {
        JPushInterface.alias = alias;
        Log.i(TAG, "setAlias " + sequence + ": " + alias);
    }

    public static void setDebugMode(boolean debug) {
        JPushInterface.debug = debug;
    }

    public static void addLocalNotification(Context context, JPushLocalNotification notification) {
        if (debug) {
            Log.i(TAG, "addLocalNotification (not shown): " + notification);
        }
    }
}
