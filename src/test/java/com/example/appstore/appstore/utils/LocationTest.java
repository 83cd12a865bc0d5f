/*
 * Runs one flow against a store whose data sets a circular allowed area. LocationUtils2 reads the
 * shadowed GPS fix and stores it as LastLocation with an area flag. The stored JSON is then sent
 * with recDeviceInfo, and GetLocationService's binder is queried through the AIDL stub. Each step
 * uses what the previous one left in SharedPreferences or on the store, so the order matters.
 */
package com.example.appstore.appstore.utils;

import static com.example.appstore.appstore.StoreTestSupport.await;
import static com.example.appstore.appstore.StoreTestSupport.context;
import static com.example.appstore.appstore.StoreTestSupport.into;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.appstore.appstore.LocationInterface;
import com.example.appstore.appstore.StoreTestSupport;
import com.example.appstore.appstore.model.RecDeviceInfo;
import com.example.appstore.appstore.service.GetLocationService;
import com.example.appstore.appstore.service.NetService;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import storeserver.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private StoreServer store;

    @After
    public void tearDown() {
        store.stop();
    }

    @Test
    public void fixIsStoredReportedAndTheAreaFlagAnswered() throws Exception {
        // the allowed area: 1 km around Beijing; the terminal stands in Shanghai
        store = StoreTestSupport.startStore(StoreTestSupport.dataFile(d -> d.put("fence",
                new JSONObject().fluentPut("latitude", 39.9).fluentPut("longitude", 116.4).fluentPut("radiusKm", 1))));
        Application app = (Application) context();
        // Grants fine location, so the app's permission check passes under Robolectric.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        LocationUtils2.getLocation(app);
        // getLocation works asynchronously, and LastLocation stays null until it has stored the
        // fix.
        await(() -> SpUtils.getString(app, "LastLocation") != null);
        String last = SpUtils.getString(app, "LastLocation");
        assertEquals("31.23", JSON.parseObject(last).getString("latitude"));
        // The fix lies far outside the 1 km circle, and for that the flag is expected to be "0".
        assertEquals("0", JSON.parseObject(last).getString("flag"));

        SpUtils.putString(app, "MapType", "1");
        List<String> results = new CopyOnWriteArrayList<>();
        // The stored JSON is parsed with Gson into the Location type the report takes, so the
        // field names LocationUtils2 writes must match that class.
        NetService.recDeviceInfo(new Gson().fromJson(last, RecDeviceInfo.Location.class), app, new ArrayList<>(),
                into(results));
        await(() -> !results.isEmpty());
        assertEquals("ok", results.get(0));
        // Longitude arrives as 121.47, showing that the fix survives storing, parsing and
        // reporting unchanged.
        assertEquals("121.47", store.devices.get(StoreTestSupport.SERIAL).getJSONObject("location").getString("longitude"));

        GetLocationService service = Robolectric.buildService(GetLocationService.class).create().get();
        // Goes through the stub as a client would; basicTypes is expected to answer 1 once the fix
        // has been stored.
        assertEquals(1, LocationInterface.Stub.asInterface(service.onBind(new Intent())).basicTypes());
    }
}
