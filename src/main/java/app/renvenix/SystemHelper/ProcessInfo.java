/*
 * Mutable data holder describing a single running process, with scalar pid, uid and memory info
 * plus a list of the services attached to it.
 */
package app.renvenix.SystemHelper;

import android.app.ActivityManager;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.os.Debug;

import java.util.ArrayList;

public class ProcessInfo {
    public int memSizeInKb;
    public String packageName, appName, processName, className;
    public String[] pkgList;
    public int pid;
    public int uid;
    public CharSequence label;
    public Drawable icon;
    public ArrayList<ServiceInfo> serviceInfo;
    public Debug.MemoryInfo memoryInfo;

    public Boolean isSystem;
    public ApplicationInfo applicationInfo;
    public ActivityManager.RunningAppProcessInfo metadata;

    /**
     * Only serviceInfo is created here; pkgList, memoryInfo and the other references stay null
     * until assigned.
     */
    public ProcessInfo() {
        serviceInfo = new ArrayList<>();
    }
}
