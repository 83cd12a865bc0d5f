/*
 * Requests one device location from the Baidu location SDK and stores the outcome as JSON under
 * the preference key LastLocation. getLocation(Context) sets the API key read from preferences,
 * creates the shared static client and registers the listener; the no-argument getLocation then
 * applies the options and starts the client. The listener stops the client after a callback
 * whether or not a location came back. The no-argument getLocation needs the client to exist, so
 * it must run after getLocation(Context).
 */
package com.example.appstore.appstore.utils;

import android.content.Context;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.example.appstore.appstore.activity.AppStoreApplication;
import com.example.appstore.appstore.model.RecDeviceInfo;
import com.google.gson.Gson;

public class LocationUtils2 {
    /**
     * This client is shared by both getLocation methods and the listener, and each call to
     * getLocation(Context) replaces it with a new client that has a new listener.
     */
    public static LocationClient mLocationClient;

    /**
     * 获取地理位置，开始连接baidu获取定位
     */
    public static void getLocation(Context context){
        // The key is read from preferences under BaiduMapKEY, so it has to be saved before this
        // call.
        SDKInitializer.setApiKey(SpUtils.getString(context,"BaiduMapKEY"));
        //初始化定位客户端
        mLocationClient = new LocationClient(context);
        //注册地理位置监听器，定位获取到地理位置时回调监听器
        mLocationClient.registerLocationListener(new MyBDLocationListener());
        getLocation();
    }

    /**
     * 配置定位参数并开始定位
     */
    public static void getLocation() {
        // A 5000 ms interval is requested, but the listener stops the client on its first
        // callback, so a start normally stores a single result.
        LocationClientOption option = new LocationClientOption();
        //高精度定位模式
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        // 设置返回的定位结果坐标系
        option.setCoorType(com.example.appstore.appstore.service.Utils.CoorType_BD09LL);
        //设置发起定位请求的间隔，单位毫秒
        option.setScanSpan(5000);
        // 可选，设置是否需要地址信息，默认不需要
        option.setIsNeedAddress(true);
        // 设置是否需要设备方向
        option.setNeedDeviceDirect(true);
        // 设置是否使用gps
        option.setOpenGps(true);
        // 设置是否需要定位结果通知
        option.setLocationNotify(true);
        // 应用定位配置
        mLocationClient.setLocOption(option);
        //开始定位
        mLocationClient.start();
    }

    /**
     * 地理位置监听器
     */
    private static class MyBDLocationListener implements BDLocationListener {

        /**
         * Each callback overwrites LastLocation. A real fix is stored with flag "0" and its
         * coordinates as strings, while a null location stores empty strings in every field
         * including the flag, so readers can tell the two apart by the flag.
         */
        @Override
        public void onReceiveLocation(BDLocation location) {
            if (null != location) {
                //获取纬度
                double latitude = location.getLatitude();
                //获取经度
                double longitude = location.getLongitude();
                //获取地理位置信息
                final String address = location.getAddrStr();
                RecDeviceInfo.Location deviceLocation = new RecDeviceInfo.Location();
                // String.valueOf turns a latitude of 39.9 into "39.9".
                deviceLocation.setLatitude(String.valueOf(location.getLatitude()));
                deviceLocation.setLongitude(String.valueOf(location.getLongitude()));
                deviceLocation.setAddr(location.getAddrStr());
                deviceLocation.setCountry(location.getCountry());
                deviceLocation.setCity(location.getCity());
                deviceLocation.setDistrict(location.getDistrict());
                deviceLocation.setStreet(location.getStreet());
                deviceLocation.setFlag("0");

                Gson gson = new Gson();
                String string = gson.toJson(deviceLocation);
                // The application context is used here because the listener keeps no reference to
                // the context passed to getLocation.
                SpUtils.putString(AppStoreApplication.getContext(),"LastLocation",string);

                Log.e("2222","address:" + address + " latitude:" + latitude + " longitude:" + longitude+ "---");
                //停止定位
                if (mLocationClient.isStarted()) {
                    // stop is guarded by isStarted so a client that is no longer running is not
                    // stopped again.
                    mLocationClient.stop();
                }
            } else {
                // A null callback still overwrites the last stored location, replacing it with
                // empty values.
                RecDeviceInfo.Location deviceLocation = new RecDeviceInfo.Location();
                deviceLocation.setLatitude("");
                deviceLocation.setLongitude("");
                deviceLocation.setAddr("");
                deviceLocation.setCountry("");
                deviceLocation.setCity("");
                deviceLocation.setDistrict("");
                deviceLocation.setStreet("");
                deviceLocation.setFlag("");
                Gson gson = new Gson();
                String string = gson.toJson(deviceLocation);
                SpUtils.putString(AppStoreApplication.getContext(),"LastLocation",string);
                //停止定位
                if (mLocationClient.isStarted()) {
                    mLocationClient.stop();
                }
            }
        }
    }


}
