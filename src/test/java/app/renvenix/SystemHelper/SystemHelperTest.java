/*
 * Robolectric tests of SystemHelper, with ShadowProcessMemory reporting 2048 kB of private dirty
 * memory per process. The first test fills the shadow ActivityManager with one service of this app
 * and one of an uninstalled package, then checks the per-process and per-package lists. The second
 * denies usage access and checks that confirming the dialog opens the usage access settings.
 */
package app.renvenix.SystemHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProcessMemory.class)
public class SystemHelperTest {

    /**
     * Builds a running-service record under this app's uid, with the process named after the
     * package.
     */
    static ActivityManager.RunningServiceInfo service(String pkg, String cls, int pid) {
        ActivityManager.RunningServiceInfo s = new ActivityManager.RunningServiceInfo();
        s.pid = pid;
        s.uid = Process.myUid();
        s.process = pkg;
        s.service = new ComponentName(pkg, cls);
        return s;
    }

    /** This app's process with its service and memory; a service of a package that is not installed is listed without its label. */
    @Test
    public void listsThisAppsProcess() {
        Context app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();
        // The first service runs in this test's own pid; the second uses pid 4242 in a package
        // that the package manager does not know.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(
                service(pkg, pkg + ".service.KeepLiveService", Process.myPid()),
                service("com.gone.app", "com.gone.app.Sync", 4242)));
        SystemHelper helper = new SystemHelper(app);

        ArrayList<ProcessInfo> processes = helper._getRunningAppProcesses();
        assertEquals(pkg, processes.get(0).processName);
        assertEquals(Process.myPid(), processes.get(0).pid);
        // Exactly one service is attached to this app's process.
        assertEquals(1, processes.get(0).serviceInfo.size());

        ArrayList<PackageRunningInfo> packages = helper.getRunningAppProcesses(null, 0);
        // Both packages are listed, the uninstalled one too, with this app first.
        assertEquals(2, packages.size());
        assertEquals(pkg, packages.get(0).packageName);
        // The name is the string of this app's label resource.
        assertEquals(app.getString(app.getApplicationInfo().labelRes), packages.get(0).appName);
        // The 2048 comes from ShadowProcessMemory's dalvikPrivateDirty value.
        assertEquals(2048, packages.get(0).memSizeInKb);
        assertEquals("com.gone.app", packages.get(1).packageName);
        // An uninstalled package has no label, so its name is null, and getAppInfo returns null
        // for it as well.
        assertNull(packages.get(1).appName);
        assertNull(helper.getAppInfo("com.gone.app"));
    }

    /** Without usage access, OK in the dialog opens the usage access settings. */
    @Test
    public void okWithoutUsageAccessOpensItsSettings() {
        Application app = RuntimeEnvironment.getApplication();
        // MODE_IGNORED makes the usage-stats op report no access for this app, and that is the
        // case in which the dialog is expected.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        new SystemHelper(app).checkPermissions(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the click posted, before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The settings intent is read from the application's shadow, not the activity's.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }
}
