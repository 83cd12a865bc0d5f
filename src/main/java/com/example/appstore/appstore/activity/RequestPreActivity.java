/*
 * Asks for whichever of five runtime permissions are not yet granted. The activity closes at once
 * when none are missing, or after the system reports the user's answer, whatever that answer is.
 */
package com.example.appstore.appstore.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.renvenix.Activity.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Started by KeepLiveService to ask, from the background, for the runtime permissions the store
 * needs; it closes once they are granted or answered.
 */
public class RequestPreActivity extends Activity {
    /**
     * Matched in onRequestPermissionsResult, so only the answer to this request closes the screen.
     */
    private static final int REQUEST_CODE = 300;
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the missing permissions are requested, so granted ones are not asked again; no
        // layout is set.
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            finish();
        } else {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE) {
            // Finishes whatever grantResults hold; a denied permission is asked again only when
            // the activity is started anew.
            finish();
        }
    }
}
