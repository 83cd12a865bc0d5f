package com.example.appstore.appstore.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import com.example.appstore.appstore.model.InstalledAppInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Device facts the store reports (serial number, time, IMEI, battery, network, storage) and small
 * helpers.
 */
public class Utils {
    private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getSerialNumber() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return Build.getSerial();
            }
        } catch (SecurityException e) {
            // without READ_PRIVILEGED_PHONE_STATE the old field is the answer
        }
        return Build.SERIAL;
    }

    public static String getSystemTime() {
        return new SimpleDateFormat(TIME_PATTERN, Locale.US).format(new Date());
    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm == null ? "" : tm.getDeviceId();
        } catch (SecurityException e) {
            return "";
        }
    }

    /** Battery level in percent. */
    public static int getPower(Context context) {
        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        return bm == null ? 0 : bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    /** Network in use: 0 none, 1 WIFI, 2 mobile, 3 other. */
    public static int getAPNType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? 2 : 3;
    }

    /** Free internal storage in bytes. */
    public static long getRomAvailableSize(Context context) {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getAvailableBytes();
    }

    /** Total internal storage in bytes. */
    public static long getRomTotalSize(Context context) {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getTotalBytes();
    }

    /** Free external storage (where APKs are downloaded) in bytes. */
    public static long getSDAvailableSize(Context context) {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return stat.getAvailableBytes();
    }

    /** The strategy's downDate as epoch milliseconds; now when it can't be read. */
    public static long getDownLoadTime(InstalledAppInfo.Strategy strategy) {
        try {
            return new SimpleDateFormat(TIME_PATTERN, Locale.US).parse(strategy.downDate).getTime();
        } catch (ParseException e) {
            return System.currentTimeMillis();
        }
    }

    public static String byteArrayToHexStr(byte[] bytes) {
        return StringUtil.hexDump(bytes);
    }

    /** Whether a service of this app whose class is named {@code serviceName} (simple or full name) runs. */
    public static boolean isServiceRunning(Context context, String serviceName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo info : services) {
            String className = info.service.getClassName();
            if (className.equals(serviceName) || className.endsWith("." + serviceName)) {
                return true;
            }
        }
        return false;
    }
}
