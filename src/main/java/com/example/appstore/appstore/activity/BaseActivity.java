/*
 * Lets any code request runtime permissions through the most recently created BaseActivity and
 * reports the outcome to one static listener. requestRuntimePermissions drops permissions that are
 * already granted. It then either asks for the rest with request code 1 or calls granted at once.
 * onRequestPermissionsResult sorts the answers into granted or denied. A BaseActivity must have
 * been created before the first request.
 */
package com.example.appstore.appstore.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.renvenix.Activity.Activity;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends Activity {
    /**
     * Overwritten by each new BaseActivity, so requests go through whichever one was created last.
     */
    private static Activity activity;
    /**
     * Holds one listener at a time: a second request replaces the first one's listener before its
     * result arrives.
     */
    private static PermissionListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
    }

    public interface PermissionListener {
        void granted();
        void denied(List<String> deniedPermission);
    }

    public static void requestRuntimePermissions(String[] permissions, PermissionListener listener) {
        mListener = listener;
        List<String> permissionList = new ArrayList<>();
        for (String permission : permissions) {
            int permissionCheck = ContextCompat.checkSelfPermission(activity, permission);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }
        // When everything is already granted, no dialog appears and granted runs synchronously
        // inside this call.
        if (!permissionList.isEmpty()) {
            ActivityCompat.requestPermissions(activity, permissionList.toArray(new String[permissionList.size()]), 1);
        } else {
            mListener.granted();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, such as from an interrupted request, triggers neither callback.
        if (grantResults.length > 0) {
            List<String> deniedPermission = new ArrayList<>();
            for (int i = 0; i < grantResults.length; i++) {
                int result = grantResults[i];
                // permissions and grantResults are matched by index; for example, CAMERA granted
                // and RECORD_AUDIO denied reports denied with just RECORD_AUDIO.
                if (result != PackageManager.PERMISSION_GRANTED) {
                    String permission = permissions[i];
                    deniedPermission.add(permission);
                }
            }

            if (!deniedPermission.isEmpty()) {
                mListener.denied(deniedPermission);
            } else {
                mListener.granted();
            }
        }

    }
}
