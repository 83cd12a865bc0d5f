// Stand-in for the Baidu location SDK (LocationClient): while started, delivers the framework LocationManager's newest last-known fix to the listeners on the main thread, retrying every scan span until one exists.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each start() cycle reads lastKnown on a new thread (geocoding only with needAddress) and posts
 * the result to the main thread. The main thread drops the result after stop() and queues the next
 * cycle after max(1000, scanSpan) ms, except after a fix with a span under 1000. Unlike the real
 * SDK, this stub never asks a provider for a new fix.
 */
public class LocationClient {
    private final Context mContext;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> mListeners = new CopyOnWriteArrayList<>();
    private LocationClientOption mOption = new LocationClientOption();
    private volatile boolean mStarted;

    public LocationClient(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void registerLocationListener(BDLocationListener listener) {
        mListeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public boolean isStarted() {
        return mStarted;
    }

    public void start() {
        if (mStarted) {
            return;
        }
        mStarted = true;
        locate();
    }

    public void stop() {
        mStarted = false;
    }

    private void locate() {
        final LocationClientOption option = mOption;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final BDLocation location = lastKnown(option);
                mMain.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mStarted) {
                            return;
                        }
                        // With no cached fix, no listener is called, whereas the real SDK calls
                        // its listeners with a location whose type code marks the failure.
                        if (location != null) {
                            for (BDLocationListener l : mListeners) {
                                l.onReceiveLocation(location);
                            }
                        }
                        if (mStarted && (location == null || option.scanSpan >= 1000)) {
                            mMain.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mStarted) {
                                        locate();
                                    }
                                }
                            }, Math.max(1000, option.scanSpan));
                        }
                    }
                });
            }
        }).start();
    }

    private BDLocation lastKnown(LocationClientOption option) {
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        String[] providers = option.openGps
                ? new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}
                : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};
        for (String provider : providers) {
            try {
                Location l = manager == null ? null : manager.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            } catch (RuntimeException noPermissionOrProvider) {
                // SecurityException without location permission, IllegalArgumentException for an unknown provider
            }
        }
        if (best == null) {
            return null;
        }
        BDLocation location = new BDLocation();
        location.latitude = best.getLatitude();
        location.longitude = best.getLongitude();
        if (option.needAddress && Geocoder.isPresent()) {
            try {
                List<Address> found = new Geocoder(mContext).getFromLocation(location.latitude, location.longitude, 1);
                if (found != null && !found.isEmpty()) {
                    Address a = found.get(0);
                    location.addrStr = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : null;
                    location.country = a.getCountryName();
                    location.city = a.getLocality();
                    location.district = a.getSubLocality();
                    location.street = a.getThoroughfare();
                }
            } catch (Exception ignored) {
                // no address then, as with the real SDK when it has none
            }
        }
        return location;
    }
}
