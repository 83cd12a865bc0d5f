package app.renvenix.SystemHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProcessMemory.class)
public class SystemHelperTest {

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
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(
                service(pkg, pkg + ".service.KeepLiveService", Process.myPid()),
                service("com.gone.app", "com.gone.app.Sync", 4242)));
        SystemHelper helper = new SystemHelper(app);

        ArrayList<ProcessInfo> processes = helper._getRunningAppProcesses();
        assertEquals(pkg, processes.get(0).processName);
        assertEquals(Process.myPid(), processes.get(0).pid);
        assertEquals(1, processes.get(0).serviceInfo.size());

        ArrayList<PackageRunningInfo> packages = helper.getRunningAppProcesses(null, 0);
        assertEquals(2, packages.size());
        assertEquals(pkg, packages.get(0).packageName);
        assertEquals(app.getString(app.getApplicationInfo().labelRes), packages.get(0).appName);
        assertEquals(2048, packages.get(0).memSizeInKb);
        assertEquals("com.gone.app", packages.get(1).packageName);
        assertNull(packages.get(1).appName);
        assertNull(helper.getAppInfo("com.gone.app"));
    }
}
