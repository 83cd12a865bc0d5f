/*
 * Robolectric test of the global permission requests. An activity is built, two requests with the
 * same code are sent, and results are then fed back by hand to check that each callback gets only
 * its own answer. The test ends by checking Permissions.isLackPermission against the shadow's
 * granted set, and that Permissions.request passes its request code through.
 */
package app.renvenix.Activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import app.renvenix.Permissions.Permissions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

    /** Two requests go to the newest activity; each answer reaches only the callback with its code and permissions. */
    @Test
    public void grantedAndDeniedReachTheirCallbacks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The activity just built must be the last entry in Activity's static list, because
        // requestGlobalPermissions sends its requests there.
        assertEquals(activity, Activity.get(Activity.length() - 1));
        List<String> answers = new ArrayList<>();
        String[] camera = {Manifest.permission.CAMERA};
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION};
        Activity.requestGlobalPermissions(camera, 7, (code, p, r) -> answers.add("camera " + code + " " + r[0]));
        Activity.requestGlobalPermissions(location, 7, (code, p, r) -> answers.add("location " + code + " " + r[0]));
        // Both requests use code 7, so the last request the shadow recorded must be the location
        // one.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(location, asked.requestedPermissions);

        // Grants CAMERA on the shadow so that isLackPermission below reports it as held; calling
        // onRequestPermissionsResult by hand does not change the granted set.
        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(7, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(7, location, new int[]{PackageManager.PERMISSION_DENIED});
        // A repeated location result must not reach any callback a second time, since the expected
        // list has one entry per request.
        activity.onRequestPermissionsResult(7, location, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Arrays.asList("camera 7 " + PackageManager.PERMISSION_GRANTED,
                "location 7 " + PackageManager.PERMISSION_DENIED), answers);

        assertFalse(Permissions.isLackPermission(activity, Manifest.permission.CAMERA));
        assertTrue(Permissions.isLackPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION));
        // Requests READ_CONTACTS with code 9, and the shadow's last recorded request must carry
        // that same code.
        Permissions.request(activity, Arrays.asList(Manifest.permission.READ_CONTACTS), 9);
        assertEquals(9, shadowOf(activity).getLastRequestedPermission().requestCode);
    }
}
