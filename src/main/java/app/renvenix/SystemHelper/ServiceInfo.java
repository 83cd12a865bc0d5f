/*
 * Public-field record describing one running service with its process, client count, label and
 * icon; with no constructor declared, every field starts at its default value.
 */
package app.renvenix.SystemHelper;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

public class ServiceInfo {
    public String packageName, serviceName, processName;
    public int pid;
    public int uid;
    public int clientCount;
    public long activeSince;
    public CharSequence label;
    public Drawable icon;
    public ComponentName componentName;

    public ApplicationInfo applicationInfo;
    public ActivityManager.RunningServiceInfo metadata;
}
