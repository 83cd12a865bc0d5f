// Stand-in for the terminal's system app (cn.com.systemserverapp/.SystemAppService): installs and removes by reporting (an install a moment after the call) the package as added/removed (or the install as failed when the APK is missing) in the broadcasts the store listens to; the device commands do nothing.
package cn.com.systemserverapp;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import java.io.File;

public class SystemAppService extends Service {

    private final ISystemAppAidlInterface.Stub binder = new ISystemAppAidlInterface.Stub() {
        @Override
        public int installApp(String path, String pkg) {
            boolean ok = path != null && new File(path).isFile();
            // the outcome is broadcast a moment after the call returns, as an install takes a while on a device
            new Thread(() -> {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ignored) {
                }
                report(ok ? Intent.ACTION_PACKAGE_ADDED : "ACTION_PACKAGE_INSTALL_FAILED", pkg);
            }).start();
            return ok ? 0 : 1;
        }

        @Override
        public void unInstallApp(String pkg) {
            report(Intent.ACTION_PACKAGE_REMOVED, pkg);
        }

        @Override
        public void reboot() {
        }

        @Override
        public void shutDown() {
        }

        @Override
        public void lockDevice() {
        }

        @Override
        public void unlockDevice() {
        }
    };

    private void report(String action, String pkg) {
        sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
