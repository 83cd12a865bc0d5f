/*
 * Thin static wrappers over the AndroidX permission helpers. One checks whether a single
 * permission is currently denied; the other asks the system for several permissions in one
 * request.
 */
package app.renvenix.Permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.List;

public class Permissions {

    /**
     * 判断是否缺少权限
     */
    public static Boolean isLackPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED;
    }

    /**
     * 请求权限
     */
    public static void request(Activity activity, List<String> permissions, int requestCode) {
        // The result arrives later in the activity's onRequestPermissionsResult, matched by
        // requestCode.
        ActivityCompat.requestPermissions(activity, permissions.toArray(new String[permissions.size()]), requestCode);
    }
}
