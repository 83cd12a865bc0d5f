// Stand-in for blankj utilcode 1.x (Utils): keeps the application context that init is given.
package com.blankj.utilcode.utils;

import android.content.Context;

public class Utils {
    private static Context context;

    private Utils() {
    }

    public static void init(Context context) {
        Utils.context = context.getApplicationContext();
    }
}
