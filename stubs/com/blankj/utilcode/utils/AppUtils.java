// Stand-in for blankj utilcode 1.x (AppUtils): only its AppInfo type is named by the app (a field's element type).
package com.blankj.utilcode.utils;

public class AppUtils {
    private AppUtils() {
    }

    public static class AppInfo {
    }
}
