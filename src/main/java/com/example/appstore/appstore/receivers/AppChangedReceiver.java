package com.example.appstore.appstore.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands package broadcasts (added, removed, replaced, and the system app's
 * "ACTION_PACKAGE_INSTALL_FAILED") on to every listener.
 */
public class AppChangedReceiver extends BroadcastReceiver {
    private static final CopyOnWriteArrayList<OnAppChangeListener> listeners = new CopyOnWriteArrayList<>();

    public interface OnAppChangeListener {
        void onAppChange(Intent intent);
    }

    /** A listener added twice is called once. */
    public static void addOnAppChangeListener(OnAppChangeListener listener) {
        listeners.addIfAbsent(listener);
    }

    public static void removeOnAppChangeListener(OnAppChangeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        for (OnAppChangeListener listener : listeners) {
            listener.onAppChange(intent);
        }
    }
}
