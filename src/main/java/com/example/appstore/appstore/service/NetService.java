package com.example.appstore.appstore.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.renvenix.Downloader.DownLoader;
import app.renvenix.SystemHelper.SystemHelper;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.data.JPushLocalNotification;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.example.appstore.appstore.R;
import com.example.appstore.appstore.activity.AppDetailActivity;
import com.example.appstore.appstore.activity.AppStoreApplication;
import com.example.appstore.appstore.eventbus.Event;
import com.example.appstore.appstore.eventbus.EventBusUtils;
import com.example.appstore.appstore.interfaces.INetDownloadCallBack;
import com.example.appstore.appstore.model.Advertisement;
import com.example.appstore.appstore.model.AppInfo;
import com.example.appstore.appstore.model.Area;
import com.example.appstore.appstore.model.BatchCheckAppVersion;
import com.example.appstore.appstore.model.Category;
import com.example.appstore.appstore.model.CheckAppVersionrsp;
import com.example.appstore.appstore.model.DirectoryList;
import com.example.appstore.appstore.model.GetDirectoryReq;
import com.example.appstore.appstore.model.InstalledAppInfo;
import com.example.appstore.appstore.model.PackageList;
import com.example.appstore.appstore.model.RecDeviceInfo;
import com.example.appstore.appstore.model.TopSerch;
import com.example.appstore.appstore.net.HttpHelper;
import com.example.appstore.appstore.utils.DownloadUtil;
import com.example.appstore.appstore.utils.FileUtils;
import com.example.appstore.appstore.utils.SignUtil;
import com.example.appstore.appstore.utils.SilentInstallApk;
import com.example.appstore.appstore.utils.SilentUnInstallApk;
import com.example.appstore.appstore.utils.SpUtils;
import com.example.appstore.appstore.utils.ThreadPoolFactory;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NetService {
    private static Handler handler = new Handler(Looper.getMainLooper());
    public static String IP =
            "http://appstore-server.example/";
    private static String manufacturer =
            Build.MANUFACTURER;
    private static String deviceType =
            Build.MODEL;
    private static String hardware =
            Build.HARDWARE;
    private static String version =
            "1.0";
    private static String androidosversion = Build.VERSION.RELEASE;
    private static String sn =
            com.example.appstore.appstore.utils.Utils.getSerialNumber();
    public static int notificationId = 2;
    public static boolean isinstall = true;

    public static void getParameter(ParameterCallback pcb) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {

                    Log.e("GHL", "NetService setIP: " + IP);
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("version", version);
                    map.put("manufacturer", manufacturer);
                    map.put("deviceType", deviceType);
                    map.put("sn", sn);
                    String data = JSON.toJSONString(map);
                    final long timestamp = System.currentTimeMillis();
                    final String timestampText = String.valueOf(timestamp);
                    final String sign = SignUtil.sign(sn,timestamp,data);
                    String result = HttpHelper.post(IP + "/system/getParameter", data, sign, timestampText);
                    final JSONObject jsonObject = JSON.parseObject(result);
                    if (jsonObject != null && jsonObject.getString("respCode") != null &&
                            jsonObject.getString("respCode").equals("00")) {
                        final String pushType= jsonObject.getString("pushType");
                        //jPush
                        if (TextUtils.equals("0", pushType)) {
                            String jpushKey = jsonObject.getString("jpushKey");

                            SpUtils.putString(AppStoreApplication.getContext(), "JPushKEY", jpushKey);
                        } else if (TextUtils.equals("3", pushType)||TextUtils.equals("1", pushType)) {
                            //mqtt
                            String urls = jsonObject.getString("urls");
                            int qos = jsonObject.getInteger("qos");
                            String username = jsonObject.getString("username");
                            String password = jsonObject.getString("password");

                            SpUtils.putString(AppStoreApplication.getContext(), "mqtturl", urls);
                            SpUtils.putString(AppStoreApplication.getContext(), "username", username);
                            SpUtils.putString(AppStoreApplication.getContext(), "password", password);
                            SpUtils.putInt(AppStoreApplication.getContext(), "qos", qos);
                        }

                        String deviceMapKey = jsonObject.getString("deviceMapKey");
                        String mapType = jsonObject.getString("mapType");
                        SpUtils.putString(AppStoreApplication.getContext(), "BaiduMapKEY", deviceMapKey);
                        SpUtils.putString(AppStoreApplication.getContext(), "MapType", mapType);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                pcb.onSuccess(pushType);
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                pcb.onFailure();
                            }
                        });
                    }
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            pcb.onFailure();
                        }
                    });
                }
            }
        };
        Thread thread = new Thread(task);
        thread.start();
    }


    public static void login(LoginCallback cb) {
        if (IP.contains("bijlipay")){
            SpUtils.putBoolean(AppStoreApplication.getContext(),"isbijlipay",true);
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {

                    Log.e("GHL", "NetService setIP: " + IP);
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("sn", sn);
                    map.put("manufacturer", manufacturer);
                    map.put("deviceType", deviceType);
                    map.put("version", version);
                    String data = JSON.toJSONString(map);
                    Log.e("LoginJson====", data);
                    final long timestamp = System.currentTimeMillis();
                    final String timestampText = String.valueOf(timestamp);
                    final String sign = SignUtil.sign(sn,timestamp,data);
                    String result = HttpHelper.post(IP + "/logonIn", data, sign, timestampText);
                    Log.e("登录返回的信息======", result);
                    final JSONObject jsonObject = JSON.parseObject(result);
                    if (jsonObject != null && jsonObject.getString("respCode") != null &&
                            jsonObject.getString("respCode").equals("00")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                cb.onSuccess();
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(jsonObject != null && jsonObject.getString("respMsg")!=null) {
                                    String string = jsonObject.getString("respMsg");
                                    cb.onFailure(string);
                                    return;
                                }
                                String string = jsonObject != null ? jsonObject.getString("message") : null;
                                if (!TextUtils.isEmpty(string))
                                {
                                    cb.onFailure(string);
                                }
                                else {
                                    cb.onFailure("Not connected to the internet. Please check your internet connection");
                                }
                            }
                        });
                    }
                } catch (final Exception e) {
                    Log.e("http_request", e.toString());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (e.toString().contains("NullPointerException")) {
                                cb.onFailure(AppStoreApplication.getContext().getString(R.string.network_anomaly));
                                return;
                            }
                            cb.onFailure("Not connected to the internet. Please check your internet connection");
                        }
                    });
                }
            }
        };
        Thread thread = new Thread(task);
        thread.start();
    }


    public static void getAdvertisementList(GetAdvertisementListCallback cb) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("sn", sn);
                    map.put("manufacturer", manufacturer);
                    map.put("deviceType", deviceType);
                    map.put("version", version);
                    map.put("page", "0");
                    map.put("pageSize", "6");
                    String data = JSON.toJSONString(map);
                    final long timestamp = System.currentTimeMillis();
                    final String timestampText = String.valueOf(timestamp);
                    final String sign = SignUtil.sign(sn,timestamp,data);
                    String result = HttpHelper.post(IP + "/getAdvertisement", data, sign, timestampText);
                    Log.d("http_request", result);
                    final JSONObject jsonObject = JSON.parseObject(result);
                    if (jsonObject != null && jsonObject.getString("respCode") != null &&
                            jsonObject.getString("respCode").equals("00")) {
                        JSONArray advertisements = jsonObject.getJSONArray("advertisementList");
                        final List<Advertisement> list = new ArrayList<Advertisement>();
                        for (int i = 0; i < advertisements.size(); i++) {
                            JSONObject queryResult = advertisements.getJSONObject(i);
                            final Advertisement advertisement = queryResult.toJavaObject(Advertisement.class);
                            list.add(advertisement);
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                cb.onSuccess(list);
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                cb.onFailure();
                            }
                        });
                    }
                } catch (Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.onFailure();
                        }
                    });
                }
            }
        };
        Thread thread = new Thread(task);
        thread.start();
    }

    public static void getAppCategoryList(GetAppCategoryListCallback cb) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("sn", sn);
                    map.put("manufacturer", manufacturer);
                    map.put("deviceType", deviceType);
                    map.put("version", version);
                    String data = JSON.toJSONString(map);
                    final long timestamp = System.currentTimeMillis();
                    final String timestampText = String.valueOf(timestamp);
                    final String sign = SignUtil.sign(sn,timestamp,data);
                    String result = HttpHelper.post(IP + "/getClass", data, sign, timestampText);
                    final JSONObject jsonObject = JSON.parseObject(result);
                    if (jsonObject != null && jsonObject.getString("respCode") != null &&
                            jsonObject.getString("respCode").equals("00")) {
                        JSONArray categories = jsonObject.getJSONArray("classList");
                        final List<Category> list = new ArrayList<Category>();
                        for (int i = 0; i < categories.size(); i++) {
                            JSONObject queryResult = categories.getJSONObject(i);
                            final Category category = queryResult.toJavaObject(Category.class);
                            list.add(category);
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                cb.onSuccess(list);
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                cb.onFailure();
                            }
                        });
                    }
                } catch (Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.onFailure();
                        }
                    });
                }
            }
        };
        Thread thread = new Thread(task);
        thread.start();
    }


    public static void getHotSearchList(GetTopSearchListCallback cb) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("sn", sn);
                    map.put("manufacturer", manufacturer);
                    map.put("deviceType", deviceType);
                    map.put("version", version);
                    map.put("page", "0");
                    map.put("pageSize", "15");
                    String data = JSON.toJSONString(map);
                    final long timestamp = System.currentTimeMillis();
                    final String timestampText = String.valueOf(timestamp);
                    final String sign = SignUtil.sign(sn,timestamp,data);
                    String result = HttpHelper.post(IP + "/topSearch", data, sign, timestampText);
                    final JSONObject jsonObject = JSON.parseObject(result);
                    if (jsonObject != null && jsonObject.getString("respCode") != null &&
                            jsonObject.getString("respCode").equals("00")) {
                        JSONArray searches = jsonObject.getJSONArray("searchList");
                        final List<TopSerch> list = new ArrayList<TopSerch>();
                        for (int i = 0; i < searches.size(); i++) {
                            JSONObject queryResult = searches.getJSONObject(i);
                            final TopSerch topSearch = queryResult.toJavaObject(TopSerch.class);
                            list.add(topSearch);
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                cb.onSuccess(list);
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                cb.onFailure();
                            }
                        });
                    }
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.onFailure();
                        }
                    });
                }
            }
        };
        Thread thread = new Thread(task);
        thread.start();
    }

    public static void getAppList(final int page, final String searchType, final String appName, final String classId, GetAppListCallback cb) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("sn", sn);
                    map.put("manufacturer", manufacturer);
                    map.put("deviceType", deviceType);
                    map.put("version", version);
                    map.put("page", String.valueOf(page));
                    map.put("pageSize", "10");
                    map.put("searchType", searchType);
                    if (!TextUtils.isEmpty(appName)) {
                        map.put("appName", appName);
                    }
                    if (!TextUtils.isEmpty(classId)) {
                        map.put("classId", classId);
                    }
                    String data = JSON.toJSONString(map);
                    Log.e("wzp", "查询App应用列表请求=" + data);

                    final long timestamp = System.currentTimeMillis();
                    final String timestampText = String.valueOf(timestamp);
                    final String sign = SignUtil.sign(sn,timestamp,data);
                    String result = HttpHelper.post(IP + "/appSearch", data, sign, timestampText);
                    Log.e("查询App应用列表=====", result);
                    final JSONObject jsonObject = JSON.parseObject(result);
                    if (jsonObject != null && jsonObject.getString("respCode") != null &&
                            jsonObject.getString("respCode").equals("00")) {
                        JSONArray apps = jsonObject.getJSONArray("appList");
                        final ArrayList<InstalledAppInfo> list = new ArrayList<InstalledAppInfo>();
                        for (int i = 0; i < apps.size(); i++) {
                            JSONObject queryResult = apps.getJSONObject(i);
                            final InstalledAppInfo appInfo = queryResult.toJavaObject(InstalledAppInfo.class);
                            list.add(appInfo);
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                cb.onSuccess(list);
                            }
                        });
                    } else {
                        if (jsonObject != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(AppStoreApplication.getContext(), jsonObject.getString("respMsg"), Toast.LENGTH_LONG).show();
                                }
                            });

                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                cb.onFailure();
                            }
                        });
                    }
                } catch (Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.onFailure();
                        }
                    });
                }
            }
        };
        Thread thread = new Thread(task);
        thread.start();
    }


    public static void getAppAvailable(final List<PackageInfo> packageInfo, GetAppAvailableCallBack cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final BatchCheckAppVersion req = new BatchCheckAppVersion();
                    req.setVersion(version);
                    req.setManufacturer(manufacturer);
                    req.setDeviceType(deviceType);
                    req.setSn(sn);
                    ArrayList<PackageList> appList = new ArrayList<PackageList>();
                    for (PackageInfo info : packageInfo) {
                        PackageList pkgList = new PackageList();
                        pkgList.setAppPackage(info.packageName);
                        pkgList.setAppVersion(String.valueOf(info.versionCode));
                        if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
                            appList.add(pkgList);
                        }
                    }
                    req.setAppList(appList);
                    String data = new Gson().toJson(req);
                    final long timestamp = System.currentTimeMillis();
                    final String timestampText = String.valueOf(timestamp);
                    final String sign = SignUtil.sign(sn,timestamp,data);
                    String result = HttpHelper.post(IP + "/batchCheckAppVersion", data, sign, timestampText);
                    Log.e("批量APP版本检查返回值=======", result);
                    JSONObject jsonObject = JSON.parseObject(result);
                    if (jsonObject != null && jsonObject.getString("respCode") != null &&
                            jsonObject.getString("respCode").equals("00") && jsonObject.getJSONArray("appUpgradeList") != null) {
                        JSONArray upgrades = jsonObject.getJSONArray("appUpgradeList");
                        final ArrayList<InstalledAppInfo> updateList = new ArrayList<InstalledAppInfo>();
                        for (int i = 0; i < upgrades.size(); i++) {
                            JSONObject queryResult = upgrades.getJSONObject(i);
                            InstalledAppInfo installedAppInfo = queryResult.toJavaObject(InstalledAppInfo.class);
                            updateList.add(installedAppInfo);
                            if (TextUtils.equals(installedAppInfo.strategy.upgradeType, "0")) {
//                                下载并静默安装
                                PackageInfo appInfoBypackage = SystemHelper.getInstance().getAppInfo(installedAppInfo.appPackage);
                                long installedVerCode = (appInfoBypackage != null) ? appInfoBypackage.versionCode : 0;
                                if (installedVerCode < installedAppInfo.versionCode) {
                                    downloadAndInstall(installedAppInfo);
                                }

                            } else if (TextUtils.equals(installedAppInfo.strategy.upgradeType, "1")) {
//                               通知客户且有更新通知
                                PackageInfo appInfoBypackage = SystemHelper.getInstance().getAppInfo(installedAppInfo.getAppPackage());
                                long installedVerCode = (appInfoBypackage != null) ? appInfoBypackage.versionCode : 0;
                                if (installedVerCode < installedAppInfo.versionCode) {
                                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(AppStoreApplication.getContext());
                                    //设置状态栏小图标
                                    mBuilder.setSmallIcon(R.drawable.ic_appstore);
                                    mBuilder.setContentTitle(installedAppInfo.appName);
                                    mBuilder.setContentText(AppStoreApplication.getContext().getString(R.string.open_detail));
                                    mBuilder.setAutoCancel(true);
                                    mBuilder.setOnlyAlertOnce (true);
                                    mBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
                                    mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                                    //点击通知时打开应用详情
                                    Intent intent = new Intent(AppStoreApplication.getContext(), AppDetailActivity.class);
                                    Bundle b = new Bundle();
                                    b.putSerializable("AppInfo",installedAppInfo);
                                    intent.putExtras(b);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    PendingIntent pendingIntent = PendingIntent.getActivity(AppStoreApplication.getContext(),0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
                                    mBuilder.setContentIntent(pendingIntent);
                                    NotificationManager mNotificationManager = (NotificationManager) AppStoreApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                                    mNotificationManager.notify(installedAppInfo.appPackage, android.R.attr.id, mBuilder.build());

                                }
                            } else if (TextUtils.equals(installedAppInfo.strategy.upgradeType, "2")) {
//                               自动下载更新
                                PackageInfo appInfoBypackage = SystemHelper.getInstance().getAppInfo(installedAppInfo.getAppPackage());
                                long installedVerCode = (appInfoBypackage != null) ? appInfoBypackage.versionCode : 0;
                                if (installedVerCode < installedAppInfo.versionCode){
                                    String appFilePath =installedAppInfo.downloadUrl;
                                    String fileName = installedAppInfo.appPackageName.substring(0,installedAppInfo.appPackageName.lastIndexOf("."));
                                    String extension = installedAppInfo.appPackageName.substring(installedAppInfo.appPackageName.lastIndexOf(".")+1);
                                    DownLoader.getInstance().download(appFilePath, fileName, installedAppInfo.appPackage, extension, installedAppInfo, true,false);
                                }
                            }else if (TextUtils.equals(installedAppInfo.strategy.upgradeType, "9")) {
                                String appPackage = installedAppInfo.appPackage;
                                PackageInfo appInfoBypackage = SystemHelper.getInstance().getAppInfo(appPackage);
                                if (appInfoBypackage != null) {
                                    SilentUnInstallApk.silentUnInstallApk(appPackage);
                                }
                            }
                        }
                        if (cb != null) {
                            cb.onSuccess(updateList);
                        }
                    } else {
                        cb.onFailure();
                    }
                } catch (Exception e) {
                    cb.onFailure();
                }
            }
        }).start();
    }


    public static void getAppAvailableSingle(final String appPackage, final Context context, final CheckAppVersionCallBack cb) {
        ThreadPoolFactory.getNormalPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("sn", sn);
                    map.put("manufacturer", manufacturer);
                    map.put("deviceType", deviceType);
                    map.put("version", version);
                    map.put("appPackage", appPackage);
                    map.put("appVersion", String.valueOf(getVersionCode(context, appPackage)));
                    String data = JSON.toJSONString(map);

                    final long timestamp = System.currentTimeMillis();
                    final String timestampText = String.valueOf(timestamp);
                    final String sign = SignUtil.sign(sn,timestamp,data);
                    String result = HttpHelper.post(IP + "/checkAppVersion", data, sign, timestampText);
                    Log.d("单个App版本检查返回1===", result);
                    JSONObject jsonObject = JSON.parseObject(result);
                    if (jsonObject != null && jsonObject.getString("respCode") != null &&
                            jsonObject.getString("respCode").equals("00") && jsonObject.getJSONArray("appInfo") != null) {
                        JSONArray appInfos = jsonObject.getJSONArray("appInfo");
                        final ArrayList<InstalledAppInfo> listSingle = new ArrayList<>();
                        for (int i = 0; i < appInfos.size(); i++) {
                            JSONObject queryResult = appInfos.getJSONObject(i);
                            InstalledAppInfo installedAppInfo = queryResult.toJavaObject(InstalledAppInfo.class);
                            listSingle.add(installedAppInfo);
                            if (installedAppInfo.strategy==null){
                                Log.e("GHL","installedAppInfo.strategy.upgradeType 为空");
                                cb.onFailure();
                                return;
                            }


                            if (TextUtils.equals(installedAppInfo.strategy.upgradeType,"0")) {
                                PackageInfo appInfoBypackage = SystemHelper.getInstance().getAppInfo(installedAppInfo.appPackage);
                                long ver = (appInfoBypackage != null)?appInfoBypackage.versionCode:0;
                                if (ver < installedAppInfo.versionCode) {
                                        downloadAndInstall(installedAppInfo);
                                }
                            }else if (TextUtils.equals(installedAppInfo.strategy.upgradeType,"1")) {
                                PackageInfo appInfoBypackage = SystemHelper.getInstance().getAppInfo(installedAppInfo.appPackage);
                                long installedVerCode = (appInfoBypackage != null) ? appInfoBypackage.versionCode : 0;
                                if (installedVerCode < installedAppInfo.versionCode) {
                                    Log.e("wzp","EventBusUtils-sendEvent-Prompt_update");
                                    Event<InstalledAppInfo> event = new Event<InstalledAppInfo>("Prompt_update",installedAppInfo);
                                    EventBusUtils.sendEvent(event);
                                }
                            }else if (TextUtils.equals(installedAppInfo.strategy.upgradeType, "2")) {
                                PackageInfo appInfoBypackage = SystemHelper.getInstance().getAppInfo(installedAppInfo.getAppPackage());
                                long installedVerCode = (appInfoBypackage != null) ? appInfoBypackage.versionCode : 0;
                                if (installedVerCode < installedAppInfo.versionCode) {
                                    int id = SpUtils.getInt(context, installedAppInfo.appPackage + "ID");
                                    if (id == -1) {
                                        notificationId++;
                                        SpUtils.putInt(context, installedAppInfo.appPackage + "ID", notificationId);
                                        notificatUpdate(installedAppInfo, notificationId, context);
                                    } else {
                                        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
                                        manager.cancel(installedAppInfo.appName, id);
                                        notificatUpdate(installedAppInfo, id, context);
                                    }
                                }

                            }else if (TextUtils.equals(installedAppInfo.strategy.upgradeType, "9")) {
                                if (SystemHelper.getInstance().getAppInfo(appPackage) != null) {
                                    SilentUnInstallApk.silentUnInstallApk(appPackage);
                                }
                            }
                        }
                        cb.onSuccess(listSingle.isEmpty() ? new CheckAppVersionrsp() : new CheckAppVersionrsp(listSingle.get(0).newVersion));
                    }else{
                            cb.onFailure();
                    }
                } catch (final IOException | RuntimeException e) {
                    try {
                        cb.onFailure();
                    } catch (RemoteException e1) {
                        e1.printStackTrace();
                    }
                } catch (RemoteException e) {
                    try {
                        cb.onFailure();
                    } catch (RemoteException e1) {
                        e1.printStackTrace();
                    }
                }
            }

        });
    }

    public static void notificatUpdate(InstalledAppInfo installedAppInfo, int id, Context context) {
                    //准备builder
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel_1");
                    NotificationManagerCompat manager = NotificationManagerCompat.from(context);
                final    String appFilePath =installedAppInfo.downloadUrl;
                    String fileName = installedAppInfo.appPackageName.substring(0,installedAppInfo.appPackageName.lastIndexOf("."));
                    String extension = installedAppInfo.appPackageName.substring(installedAppInfo.appPackageName.lastIndexOf(".")+1);
                    Log.e("JPushappFilePath",appFilePath);
                    Log.e("JPushsubstring",fileName);
                    Log.e("JPushsubstring1",extension);
                    DownloadUtil.get().download(appFilePath, "/sdcard/log/", new DownloadUtil.OnDownloadListener() {

                        @Override
                        public void onDownloadSuccess() {
                            Log.e("GHL","安裝路徑  " + "/sdcard/log/" + DownloadUtil.getNameFromUrl(appFilePath));
                            ThreadPoolFactory.getNormalPool().execute(new Runnable() {
                                @Override
                                public void run() {
                                    SilentInstallApk.silentInstallApk("/sdcard/log/" + DownloadUtil.getNameFromUrl(appFilePath),null);
                                }
                            });
                        }

                        @Override
                        public void onDownloading(int progress) {

                            builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                                    .setAutoCancel(true)
                                    .setContentTitle(installedAppInfo.appName + "下载中")
                                    .setContentText("已下载：" + progress + "%")
                                    .setSmallIcon(R.drawable.ic_appstore)
                                    .setProgress(100,progress,false)
                                    .setStyle(new NotificationCompat.BigTextStyle().bigText("已下载：" + progress + "%"));
                            manager.notify(installedAppInfo.appName, id, builder.build());
                            if (progress == 100) {
                                SystemClock.sleep(50);
                                manager.cancel(installedAppInfo.appName, id);
                            }
                        }

                        @Override
                        public void onDownloadFailed(String msg) {

                        }

                    });
    }


    public static void recDeviceInfo(final RecDeviceInfo.Location location, final Context context, final List<PackageInfo> packageInfo, final LoginCallback cb) {

        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    RecDeviceInfo recDeviceInfo = new RecDeviceInfo();
                    recDeviceInfo.setVersion(version);
                    recDeviceInfo.setManufacturer(manufacturer);
                    recDeviceInfo.setDeviceType(deviceType);
                    recDeviceInfo.setSn(sn);
                    recDeviceInfo.setHardware(hardware);
                    ArrayList<PackageList> appList = new ArrayList<PackageList>();
                    for (PackageInfo info : packageInfo) {
                        PackageList pkgList = new PackageList();
                        PackageManager packageManager = context.getPackageManager();
                        pkgList.setAppName(packageManager.getApplicationLabel(info.applicationInfo).toString());
                        pkgList.setAppPackage(info.packageName);
                        pkgList.setAppVersion(String.valueOf(info.versionCode));
                        pkgList.setInstallDate(String.valueOf(info.lastUpdateTime));
                        if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
                            appList.add(pkgList);
                        }
                    }
                    recDeviceInfo.setAppList(appList);
                    String systemTime = com.example.appstore.appstore.utils.Utils.getSystemTime();
                    String imei = com.example.appstore.appstore.utils.Utils.getIMEI(context);
                    RecDeviceInfo.DeviceInfo deviceInfo = new RecDeviceInfo.DeviceInfo();
                    deviceInfo.setSn(sn);
                    deviceInfo.setManufacture(manufacturer);
                    deviceInfo.setAndroidosversion(androidosversion);
                    deviceInfo.setBattery(com.example.appstore.appstore.utils.Utils.getPower(context));
                    deviceInfo.setInternet(String.valueOf(com.example.appstore.appstore.utils.Utils.getAPNType(context)));
                    deviceInfo.setAvailmemory(com.example.appstore.appstore.utils.Utils.getRomAvailableSize(context));
                    deviceInfo.setTotalmemory(com.example.appstore.appstore.utils.Utils.getRomTotalSize(context));
                    if (!TextUtils.isEmpty(imei)) {
                        deviceInfo.setImei(imei);
                    } else {
                        deviceInfo.setImei("");
                    }
                    deviceInfo.setModel(deviceType);
                    deviceInfo.setSystemTime(systemTime);
                    recDeviceInfo.setDeviceInfo(deviceInfo);
                    String map = SpUtils.getString(AppStoreApplication.getContext(), "MapType");
                    Log.e("map===", map);
                    if (TextUtils.equals("0", map)) {
                        recDeviceInfo.setLocation(null);
                    } else {
                        recDeviceInfo.setLocation(location);
                    }
                    String data = new Gson().toJson(recDeviceInfo);
                    Log.e("设备上送的信息========", data);
                    final long timestamp = System.currentTimeMillis();
                    final String timestampText = String.valueOf(timestamp);
                    final String sign = SignUtil.sign(sn,timestamp,data);
                    String result = HttpHelper.post(IP + "/recDeviceInfo", data, sign, timestampText);
                    Log.e("recDeviceInfo=====", result);
                    final JSONObject jsonObject = JSON.parseObject(result);
                    if (jsonObject != null && jsonObject.getString("respCode") != null &&
                            jsonObject.getString("respCode").equals("00")) {
                        String overrunFlag = jsonObject.getString("overrunFlag");
                        SpUtils.putString(AppStoreApplication.getContext(), "isInLocation", overrunFlag);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                cb.onSuccess();
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                cb.onFailure(jsonObject != null ? jsonObject.getString("respMsg") : result);
                            }
                        });
                    }

                } catch (final Exception e) {
                    Log.e("http_request", e.toString());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.onFailure(e.toString());
                        }
                    });
                }
            }
        };
        Thread thread = new Thread(task);
        thread.start();

    }

    public static void recLogInfo(final String transId,final String logName,final String filePath) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("sn", sn);
                    map.put("manufacturer", manufacturer);
                    map.put("deviceType", deviceType);
                    map.put("version", version);
                    map.put("transId", transId);
                    map.put("logName", logName);
                    map.put("logMd5", FileUtils.getFileMD5(filePath));
                    String data = JSON.toJSONString(map);
                    final long timestamp = System.currentTimeMillis();
                    final String timestampText = String.valueOf(timestamp);
                    final String sign = SignUtil.sign(sn,timestamp,data);
                    String result = HttpHelper.postFile(IP + "/recLogInfo", data, sign, timestampText,filePath);
                    final JSONObject jsonObject = JSON.parseObject(result);
                    if (jsonObject != null && jsonObject.getString("respCode") != null &&
                            jsonObject.getString("respCode").equals("00")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }

                } catch (Exception e) {
                }
            }
        };
        Thread thread = new Thread(task);
        thread.start();
    }

    public static void recDirectory(final String transId, final ArrayList<DirectoryList> directoryLists) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    GetDirectoryReq req = new GetDirectoryReq();
                    req.setVersion(version);
                    req.setManufacturer(manufacturer);
                    req.setSn(sn);
                    req.setDeviceType(deviceType);
                    req.setTransId(transId);
                    req.setDirectoryList(directoryLists);
                    String data = new Gson().toJson(req);
                    final long timestamp = System.currentTimeMillis();
                    final String timestampText = String.valueOf(timestamp);
                    final String sign = SignUtil.sign(sn,timestamp,data);
                    String result = HttpHelper.post(IP + "/recDirectory", data, sign, timestampText);
                    final JSONObject jsonObject = JSON.parseObject(result);
                    if (jsonObject != null && jsonObject.getString("respCode") != null &&
                            jsonObject.getString("respCode").equals("00")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }

                } catch (Exception e) {
                }
            }
        };
        Thread thread = new Thread(task);
        thread.start();
    }

    private static void sendLocalMsg(InstalledAppInfo info) {
        JPushLocalNotification ln = new JPushLocalNotification();
        ln.setBuilderId(0);
        ln.setNotificationId(info.appPackage.hashCode());
        ln.setContent(info.appDesc);
        ln.setTitle(info.appName);
        if (!TextUtils.isEmpty(info.strategy.downDate)) {
            ln.setBroadcastTime(com.example.appstore.appstore.utils.Utils.getDownLoadTime(info.strategy));
        }
        Gson gson = new Gson();
        String s = gson.toJson(info);
        ln.setExtras(s);

        JPushInterface.addLocalNotification(AppStoreApplication.getContext(), ln);
    }

    public static void ChangeDeviceStatus(final String operation) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    Log.e("changeDeviceStatus===", operation);
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("version", version);
                    map.put("manufacturer", manufacturer);
                    map.put("deviceType", deviceType);
                    map.put("sn", sn);
                    map.put("operation", operation);
                    String data = JSON.toJSONString(map);
                    Log.e("json==", data);
                    final long timestamp = System.currentTimeMillis();
                    final String timestampText = String.valueOf(timestamp);
                    final String sign = SignUtil.sign(sn,timestamp,data);
                    String result = HttpHelper.post(IP + "/changeDeviceStatus", data, sign, timestampText);
                    Log.e("changeDeviceStatus===", result);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });

                } catch (final Exception e) {
                }
            }
        };
        Thread thread = new Thread(task);
        thread.start();
    }

    private static void MqDownApk(InstalledAppInfo info) {
        try {
            String appFilePath = info.downloadUrl;
            String fileName = info.appPackageName.substring(0, info.appPackageName.lastIndexOf("."));
            String extension = info.appPackageName.substring(info.appPackageName.lastIndexOf(".") + 1);
            Log.e("JPushappFilePath", appFilePath);
            Log.e("JPushsubstring", fileName);
            Log.e("JPushsubstring1", extension);
            DownLoader.getInstance().singleEntityStatus("information.lornelix.com.mytestntf");
            DownLoader.getInstance().download(appFilePath, fileName, info.appPackage, extension, info, true,false);
        } catch (IOException e) {
        }
    }

    private static void downloadAndInstall(InstalledAppInfo info) {
        String appFilePath =info.downloadUrl;
        String fileName = info.appPackageName.substring(0,info.appPackageName.lastIndexOf("."));
        String extension = info.appPackageName.substring(info.appPackageName.lastIndexOf(".")+1);
        Log.e("JPushappFilePath",appFilePath);
        Log.e("JPushsubstring",fileName);
        Log.e("JPushsubstring1",extension);
        DownloadUtil.get().download(appFilePath, "/sdcard/log/", new DownloadUtil.OnDownloadListener() {

            @Override
            public void onDownloadSuccess() {
                Log.e("GHL","安裝路徑  " + "/sdcard/log/" + DownloadUtil.getNameFromUrl(appFilePath));
                ThreadPoolFactory.getNormalPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        SilentInstallApk.silentInstallApk("/sdcard/log/" + DownloadUtil.getNameFromUrl(appFilePath),null);
                    }
                });
            }

            @Override
            public void onDownloading(int progress) {

            }

            @Override
            public void onDownloadFailed(String msg) {

            }

        });
    }


    public interface LoginCallback {
        public void onSuccess();

        public void onFailure(String errmsg);
    }

    public interface GetAdvertisementListCallback {
        public void onSuccess(List<Advertisement> list);

        public void onFailure();
    }

    public interface GetAppCategoryListCallback {
        public void onSuccess(List<Category> list);

        public void onFailure();
    }

    public interface GetTopSearchListCallback {
        public void onSuccess(List<TopSerch> list);

        public void onFailure();
    }

    public interface GetAppListCallback {
        public void onSuccess(ArrayList<InstalledAppInfo> list);

        public void onFailure();
    }

    public interface GetAppAvailableCallBack {
        public void onSuccess(ArrayList<InstalledAppInfo> list);

        public void onFailure();
    }

    public interface CheckAppVersionCallBack {
        public void onSuccess(CheckAppVersionrsp versionInfo) throws RemoteException;

        public void onFailure() throws RemoteException;
    }


    public interface ParameterCallback {
        public void onSuccess(String pushType);

        public void onFailure();
    }

    public interface AreaLimitationCallback {
        public void onSuccess(Area area);

        public void onFailure();
    }

    public interface SearchAppCallback {
        public void onSuccess(ArrayList<AppInfo> appInfos, String appName, int start, int len);

        public void onFailure(String appName, int start, int len);
    }

    public static void registerEB(Context context){
        EventBusUtils.register(context);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventBus(Event event) {
        switch (event.getAction()) {
            case "INSTALL_STATE":
                isinstall = false;
                break;
        }
    }

    public static void getAppAvailableForClient(final String appPackage,final boolean downloadFlag, boolean needInstall, final Context context, final CheckAppVersionCallBack cb) {
        Log.e("vanstone","第三方调用开始");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.e("vanstone","第三方调用开始 run");
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("sn", sn);
                    map.put("manufacturer", manufacturer);
                    map.put("deviceType", deviceType);
                    map.put("version", version);
                    map.put("appPackage", appPackage);
                    map.put("appVersion", String.valueOf(getVersionCode(context, appPackage)));
                    String data = JSON.toJSONString(map);

                    final long timestamp = System.currentTimeMillis();
                    final String timestampText = String.valueOf(timestamp);
                    final String sign = SignUtil.sign(sn, timestamp, data);
                    Log.e("vanstone", "第三方调用: json: " + data);
                    String result = HttpHelper.post(IP + "/checkAppVersion", data, sign, timestampText);
                    Log.d("单个App版本检查返回2===", result);
                    JSONObject jsonObject = JSON.parseObject(result);
                    CheckAppVersionrsp info = new CheckAppVersionrsp();
                    if (jsonObject != null && jsonObject.getString("respCode") != null &&
                            jsonObject.getString("respCode").equals("00") && jsonObject.getJSONArray("appInfo") != null){
                        JSONArray appInfos = jsonObject.getJSONArray("appInfo");
                        final ArrayList<InstalledAppInfo> listSingle = new ArrayList<>();
                        for (int i = 0; i < appInfos.size(); i++) {
                            JSONObject queryResult = appInfos.getJSONObject(i);
                            InstalledAppInfo installedAppInfo = queryResult.toJavaObject(InstalledAppInfo.class);
                            listSingle.add(installedAppInfo);
                            if (installedAppInfo.strategy==null){
                                Log.e("GHL","installedAppInfo.strategy.upgradeType 为空");
                                cb.onFailure();
                                return;
                            }
                            if (!TextUtils.isEmpty(installedAppInfo.isUpgrade)) {
                                if (installedAppInfo.isUpgrade.equals("0")) {
                                    cb.onFailure();
                                } else {
                                    PackageInfo appInfoBypackage = SystemHelper.getInstance().getAppInfo(installedAppInfo.appPackage);
                                    long ver = (appInfoBypackage != null)?appInfoBypackage.versionCode:0;

                                    String tempVersionName ;
                                    final String appFilePath = installedAppInfo.downloadUrl;

                                    if (ver < installedAppInfo.versionCode) {

                                        tempVersionName = installedAppInfo.newVersion;
                                        if (downloadFlag){
                                            String fileName = installedAppInfo.appPackageName.substring(0, installedAppInfo.appPackageName.lastIndexOf("."));
                                            String extension = installedAppInfo.appPackageName.substring(installedAppInfo.appPackageName.lastIndexOf(".") + 1);
                                            Log.e("vanstone", "第三方调用下载路径：" + appFilePath);
                                            Log.e("vanstone", "第三方调用substring：" + fileName);
                                            Log.e("vanstone", "第三方调用substring1：" + extension);
                                            DownloadUtil.get().download(appFilePath, "/sdcard/log/", new DownloadUtil.OnDownloadListener() {

                                                @Override
                                                public void onDownloadSuccess() {
                                                    Log.e("GHL","安裝路徑  " + "/sdcard/log/" + DownloadUtil.getNameFromUrl(appFilePath));
                                                    if (needInstall){
                                                        SilentInstallApk.silentInstallApk("/sdcard/log/" + DownloadUtil.getNameFromUrl(appFilePath),null);
                                                    }
                                                }

                                                @Override
                                                public void onDownloading(int progress) {

                                                }

                                                @Override
                                                public void onDownloadFailed(String msg) {

                                                }

                                            });

                                        }

                                    } else {
                                        tempVersionName = installedAppInfo.newVersion;
                                        info.setVersion(tempVersionName);
                                        info.setDownloadUrl("");
                                    }

                                    if (cb != null) {
                                        Log.e("vanstone", "tempVersionName：" + tempVersionName);
                                        info.setVersion(tempVersionName);
                                        info.setDownloadUrl(ver < installedAppInfo.versionCode ? appFilePath : "");
                                        cb.onSuccess(info);
                                    }
                                }
                            }

                        }
                    } else {
                        cb.onFailure();
                    }
                } catch (final IOException | RuntimeException e) {
                    try {
                        cb.onFailure();
                    } catch (RemoteException e1) {
                        e1.printStackTrace();
                    }
                } catch (RemoteException e) {
                    try {
                        cb.onFailure();
                    } catch (RemoteException e1) {
                        e1.printStackTrace();
                    }
                }
            }

        }).start();
    }


    public static void getAppIsUpGrade(final String appPackage,final boolean isdown, boolean isinstall, final Context context, final CheckAppVersionCallBack cb) {
        Log.e("vanstone","供第三方调用检测是否有更新");


        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.e("vanstone","供第三方调用检测是否有更新 run");
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("sn", sn);
                    map.put("manufacturer", manufacturer);
                    map.put("deviceType", deviceType);
                    map.put("version", version);
                    map.put("appPackage", appPackage);
                    map.put("appVersion", String.valueOf(getVersionCode(context, appPackage)));
                    String data = JSON.toJSONString(map);

                    final long timestamp = System.currentTimeMillis();
                    final String timestampText = String.valueOf(timestamp);
                    final String sign = SignUtil.sign(sn, timestamp, data);
                    Log.e("vanstone", "第三方调用: json: " + data);
                    String result = HttpHelper.post(IP + "/checkAppVersion", data, sign, timestampText);
                    Log.d("单个App版本检查返回3===", result);
                    JSONObject jsonObject = JSON.parseObject(result);


                    if (jsonObject != null && jsonObject.getString("respCode") != null &&
                            jsonObject.getString("respCode").equals("00") && jsonObject.getJSONArray("appInfo") != null){
                        JSONArray appInfos = jsonObject.getJSONArray("appInfo");
                        final ArrayList<InstalledAppInfo> listSingle = new ArrayList<>();
                        for (int i = 0; i < appInfos.size(); i++) {
                            JSONObject queryResult = appInfos.getJSONObject(i);
                            InstalledAppInfo installedAppInfo = queryResult.toJavaObject(InstalledAppInfo.class);
                            listSingle.add(installedAppInfo);
                            if (installedAppInfo.strategy==null){
                                Log.e("GHL","installedAppInfo.strategy.upgradeType 为空");
                                cb.onFailure();
                                return;
                            }
                            {

                                    PackageInfo appInfoBypackage = SystemHelper.getInstance().getAppInfo(installedAppInfo.appPackage);
                                    long ver = (appInfoBypackage != null)?appInfoBypackage.versionCode:0;

                                    String tempVersionName ;
                                    final String appFilePath = installedAppInfo.downloadUrl;

                                    if (ver < installedAppInfo.versionCode) {
                                        tempVersionName = installedAppInfo.newVersion;
                                    } else {
                                        tempVersionName = installedAppInfo.newVersion;
                                    }


                                    if (!TextUtils.isEmpty(appFilePath)){
                                        SpUtils.putString(AppStoreApplication.getContext(), "appFilePath", appFilePath);
                                    }

                                    if (TextUtils.isEmpty(installedAppInfo.isUpgrade) || installedAppInfo.isUpgrade.equals("0")) {
                                        cb.onFailure();
                                    }else {
                                        Log.e("vanstone", "tempVersionName：" + tempVersionName);
                                        cb.onSuccess(new CheckAppVersionrsp(tempVersionName));
                                    }

                            }

                        }
                    } else {
                        cb.onFailure();
                    }
                } catch (final IOException | RuntimeException e) {
                    try {
                        cb.onFailure();
                    } catch (RemoteException e1) {
                        e1.printStackTrace();
                    }
                } catch (RemoteException e) {
                    try {
                        cb.onFailure();
                    } catch (RemoteException e1) {
                        e1.printStackTrace();
                    }
                }
            }

        }).start();
    }

    public static void getAppDownload(final String appPackage,final boolean isdown, boolean isinstall, final Context context, final INetDownloadCallBack callBack) {
        Log.e("vanstone","第三方调用开始");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.e("vanstone","第三方调用开始 run");

                    String appFilePath = SpUtils.getString(AppStoreApplication.getContext(), "appFilePath");

                    if (TextUtils.isEmpty(appFilePath)){
                        callBack.failed(-100,"Incorrect URL");
                        return;
                    }
                        Log.e("vanstone", "第三方调用下载路径：" + appFilePath);
                        DownloadUtil.get().download(appFilePath, "/sdcard/log/", new DownloadUtil.OnDownloadListener() {

                            @Override
                            public void onDownloadSuccess() {
                                callBack.downLoadSuccess(100);
                                Log.e("GHL", "安裝路徑  " + "/sdcard/log/" + DownloadUtil.getNameFromUrl(appFilePath));
                            }

                            @Override
                            public void onDownloading(int progress) {
                                callBack.progress(progress);
                            }

                            @Override
                            public void onDownloadFailed(String msg) {
                                callBack.failed(-1002, msg);
                            }

                        });


                } catch (final Exception e) {
                    Log.e("wzp","getAppDownload_Exception"+e.getMessage().toString());
                    callBack.failed(-1002,e.getMessage().toString());
                }
            }

        }).start();
    }

    public static void getAppInstall(final String appFilePath, final INetDownloadCallBack callBack) {
        Log.e("vanstone","第三方调用开始");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.e("vanstone","第三方调用开始 run");
                    if (TextUtils.isEmpty(appFilePath)){
                        callBack.failed(-100,"Incorrect URL");
                        return;
                    }
                    Log.e("vanstone", "第三方调用下载路径：" + appFilePath);
                        SilentInstallApk.silentInstallApk("/sdcard/log/" + DownloadUtil.getNameFromUrl(appFilePath), null);
                } catch (final Exception e) {
                    Log.e("wzp","getAppInstall"+e.getMessage().toString());
                    callBack.failed(-1002,e.getMessage().toString());
                }
            }

        }).start();
    }


    private static int getVersionCode(Context context, String packageName) {
        int versionCode = 0;
        PackageInfo pi = null;
        PackageManager pm = context.getPackageManager();
        try {
            pi = pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

        }
        if (pi != null) {
            versionCode = pi.versionCode;
        }

        return versionCode;
    }

}
