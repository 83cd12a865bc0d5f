package com.example.appstore.appstore.eventbus;

import org.greenrobot.eventbus.EventBus;

/**
 * The app's events go over the default bus as sticky events, since every subscriber is sticky.
 */
public class EventBusUtils {
    /** Registers once; a subscriber that is already registered stays as it is. */
    public static void register(Object subscriber) {
        EventBus bus = EventBus.getDefault();
        if (!bus.isRegistered(subscriber)) {
            bus.register(subscriber);
        }
    }

    public static void sendEvent(Event event) {
        EventBus.getDefault().postSticky(event);
    }
}
