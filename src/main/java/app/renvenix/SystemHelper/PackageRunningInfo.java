/*
 * Mutable data holder that groups running-process details under one package, keeping multi-valued
 * data such as process names, pids, uids, services and memory info in lists rather than single
 * values.
 */
package app.renvenix.SystemHelper;

import android.app.ActivityManager;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.os.Debug;

import java.util.ArrayList;

public class PackageRunningInfo {
    public int memSizeInKb;
    public ArrayList<String> pkgList;
    public String packageName, appName, className;
    public ArrayList<String> processName;
    public ArrayList<Integer> pid;
    public ArrayList<Integer> uid;
    public CharSequence label;
    public Drawable icon;
    public ArrayList<ServiceInfo> serviceInfo;
    public ArrayList<Debug.MemoryInfo> memoryInfo;

    public Boolean isSystem;
    public ApplicationInfo applicationInfo;
    public ActivityManager.RunningAppProcessInfo metadata;
    public Boolean isChecked;

    /**
     * Every list starts empty so callers can append without null checks; isChecked starts false,
     * while the boxed isSystem stays null and memSizeInKb stays 0 until assigned.
     */
    public PackageRunningInfo() {
        pkgList = new ArrayList<>();
        processName = new ArrayList<>();
        pid = new ArrayList<>();
        uid = new ArrayList<>();
        serviceInfo = new ArrayList<>();
        memoryInfo = new ArrayList<>();
        isChecked = false;
    }
}
