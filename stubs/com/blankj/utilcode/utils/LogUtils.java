// Stand-in for blankj utilcode 1.x (LogUtils): info logging through android.util.Log.
package com.blankj.utilcode.utils;

import android.util.Log;

public class LogUtils {
    private LogUtils() {
    }

    public static void i(String tag, Object msg) {
        Log.i(tag, String.valueOf(msg));
    }
}
