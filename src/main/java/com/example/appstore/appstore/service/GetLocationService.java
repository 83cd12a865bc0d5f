/*
 * Bound service whose binder reports a location state stored in shared preferences.
 */
package com.example.appstore.appstore.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.example.appstore.appstore.LocationInterface;
import com.example.appstore.appstore.utils.SpUtils;

public class GetLocationService extends Service {
    /**
     * Returns the string stored under isInLocation parsed as an int, or 2 when nothing is stored;
     * a non-numeric stored value makes parseInt throw.
     */
    LocationInterface.Stub  locationInterface = new LocationInterface.Stub() {
        @Override
        public int basicTypes() throws RemoteException {
            String islocation = SpUtils.getString(getApplicationContext(), "isInLocation");
            if (islocation != null) {
                return Integer.parseInt(islocation);
            }
            return 2;
        }
    };
    public GetLocationService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets the same stub instance.
        return locationInterface;
    }


}
