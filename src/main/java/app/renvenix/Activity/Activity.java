/*
 * Base activity that keeps a static list of live instances in creation order, runs shared resume
 * hooks, reacts to EventBus string events by applying the saved language and recreating, and
 * routes runtime permission requests to callbacks. requestGlobalPermissions sends a request
 * through the newest live instance, or queues it in a static list when none exists, and the next
 * onCreate drains that queue. Each request waits in the issuing instance's pending list until
 * onRequestPermissionsResult matches it by request code and permission array, then invokes and
 * removes it. The static lists are shared by every subclass instance.
 */
package app.renvenix.Activity;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import app.renvenix.model.PermissionsRequest;

import com.example.appstore.appstore.utils.SpUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Activity extends AppCompatActivity {

    /**
     * Live instances in onCreate order; onDestroy removes them, so the last element is the most
     * recently created one still alive, read through length() and get().
     */
    private static ArrayList<Activity> stack = new ArrayList<Activity>();
    /**
     * Hooks run on every instance's onResume; adding skips a listener already present by equals.
     */
    private static ArrayList<OnResumeListener> onResumeListeners = new ArrayList<OnResumeListener>();

    public static void addOnResumeListener(OnResumeListener listener) {
        if (!onResumeListeners.contains(listener))
            onResumeListeners.add(listener);
    }

    public static void removeOnResumeListener(OnResumeListener listener) {
        if (onResumeListeners.contains(listener))
            onResumeListeners.remove(listener);
    }

    public interface OnResumeListener {
        void onResume();
    }

    /**
     * Runs on the main thread for any String posted to the default EventBus. Only "success"
     * reloads the locale from preferences, but every string recreates the activity, so other
     * strings just rebuild it with its current configuration.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventBusMain(String str) {
        Log.e("GHL", "Activity  eventBusMain str: " + str);
        if (str.equals("success")) {
            initLanguage();
        }
        recreate();
    }

    /**
     * Maps the stored language preference to a locale and writes it into this activity's Resources
     * configuration; missing or unmatched values, including GlobalConstants.System, fall back to
     * English. Only the Russian branch also changes the JVM default locale.
     */
    private void initLanguage() {
        String language = SpUtils.getString(this, GlobalConstants.LANGUAGE);
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        if (TextUtils.equals(language, GlobalConstants.Simplified)) {
            configuration.locale = Locale.SIMPLIFIED_CHINESE;
        } else if (TextUtils.equals(language, GlobalConstants.Traditional)) {
            configuration.locale = Locale.TRADITIONAL_CHINESE;
        } else if (TextUtils.equals(language, GlobalConstants.English)) {
            configuration.locale = Locale.ENGLISH;
        } else if (TextUtils.equals(language, GlobalConstants.Russian)) {
            Locale locale = new Locale("ru");
            Locale.setDefault(locale);
            Configuration config = getResources().getConfiguration();
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
            configuration.locale = locale;
        } else {
            configuration.locale = Locale.ENGLISH;
        }
        // Applied after the branch so every case, the fallback included, updates the resources;
        // recreate in eventBusMain then reloads the views with it.
        resources.updateConfiguration(configuration, displayMetrics);

    }


    /**
     * Requests made while no instance is alive, guarded by their own lock and moved into the first
     * instance created afterwards.
     */
    private final static ArrayList<PermissionsRequest> globalPermissionsRequests = new ArrayList<>();

    public interface RequestPermissionsCallback {
        void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults);
    }

    /**
     * Example: with instances A then B alive, the request goes to B at index length()-1 and B's
     * onRequestPermissionsResult later gets the answer; with none alive it waits in
     * globalPermissionsRequests and the callback fires only after some instance is created and the
     * system replies.
     */
    public static void requestGlobalPermissions(String[] permissions, int requestCode, RequestPermissionsCallback requestPermissionsCallback) {
        if (stack.size() > 0) {
            Activity activity = get(Activity.length() - 1);
            // The pending entry is added before asking the system, so it is already present when
            // the result arrives.
            synchronized (activity.activityPermissionsRequests) {
                activity.activityPermissionsRequests.add(new PermissionsRequest(permissions, requestCode, requestPermissionsCallback));
                ActivityCompat.requestPermissions(activity,
                        permissions,
                        requestCode);
            }
        } else {
            synchronized (globalPermissionsRequests) {
                globalPermissionsRequests.add(new PermissionsRequest(permissions, requestCode, requestPermissionsCallback));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregister in onDestroy; EventBus holds a reference to a registered
        // subscriber until then.
        EventBus.getDefault().register(this);
        // Added after super.onCreate, so requestGlobalPermissions calls from now on target this
        // instance.
        stack.add(this);

        // Replay permission requests that were queued while no activity existed
        synchronized (globalPermissionsRequests) {
            if (globalPermissionsRequests.size() > 0) {
                for (Iterator<PermissionsRequest> iterator = globalPermissionsRequests.iterator(); iterator.hasNext(); ) {
                    PermissionsRequest permissionsRequest = iterator.next();
                    activityPermissionsRequests.add(new PermissionsRequest(permissionsRequest.permissions, permissionsRequest.requestCode, permissionsRequest.requestPermissionsCallback));
                    ActivityCompat.requestPermissions(this,
                            permissionsRequest.permissions,
                            permissionsRequest.requestCode);
                    // Removing through the iterator empties the queue, so each queued request is
                    // issued only once.
                    iterator.remove();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        stack.remove(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A listener that throws is skipped so the remaining ones still run.
        for (OnResumeListener listener : onResumeListeners) {
            try {
                listener.onResume();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Requests this instance issued and not yet answered; every access happens under this list's
     * own lock.
     */
    private final ArrayList<PermissionsRequest> activityPermissionsRequests = new ArrayList<>();

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Empty arrays, which Android reports when the request is interrupted, leave every pending
        // entry in place.
        if (permissions.length > 0 && grantResults.length > 0) {
            synchronized (activityPermissionsRequests) {
                for (Iterator<PermissionsRequest> iterator = activityPermissionsRequests.iterator(); iterator.hasNext(); ) {
                    PermissionsRequest pendingRequest = iterator.next();
                    // A match needs the same request code and the same permissions in the same
                    // order; code 7 with [CAMERA] does not match code 7 with [CAMERA,
                    // RECORD_AUDIO]. If two pending entries are equal, both callbacks run.
                    if (pendingRequest.requestCode == requestCode && permissions.length == pendingRequest.permissions.length) {
                        Boolean same = true;
                        for (int p = 0; p < permissions.length; p++) {
                            if (!permissions[p].equals(pendingRequest.permissions[p])) {
                                same = false;
                            }
                        }
                        if (same) {
                            try {
                                pendingRequest.requestPermissionsCallback.onRequestPermissionsResult(requestCode, permissions, grantResults);
                            } catch (Exception ignored) {
                            } finally {
                                // The entry is removed even when the callback throws, so each
                                // matched request is answered once.
                                iterator.remove();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Count of live instances; requestGlobalPermissions uses it with get to pick the newest one.
     */
    public static int length() {
        return stack.size();
    }

    public static Activity get(int index) {
        return stack.get(index);
    }

}
