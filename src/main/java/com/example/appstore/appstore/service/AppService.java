/*
 * Static client for the app store's HTTP API. Each public method that makes a request starts its
 * own thread. That thread builds a header with Content-Type and the token stored under
 * access_token in PersistentMap, calls one endpoint under IP, and parses the reply with fastjson.
 * A reply counts as success only when it parses to an object whose status is "ok"; its data array
 * is then converted element by element into model objects. Most methods post the outcome through
 * the shared static handler, while getAppAvailable and getAreaLimitation call back directly on
 * their worker thread.
 */
package com.example.appstore.appstore.service;

import android.content.pm.PackageInfo;
import android.os.Handler;
import android.util.Log;

import app.renvenix.Http.Header;
import app.renvenix.Http.Http;
import app.renvenix.Http.UrlParam;
import app.renvenix.PersistentMap.PersistentMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.example.appstore.appstore.model.Advertisement;
import com.example.appstore.appstore.model.AppInfo;
import com.example.appstore.appstore.model.Area;
import com.example.appstore.appstore.model.Category;
import com.example.appstore.appstore.model.InstalledAppInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppService {
    /**
     * Base URL that every endpoint path is appended to, so getAppList requests IP +
     * "api/v1/app/apps".
     */
    private static final String IP = "http://appstore.example:6178/appstore/";
    /**
     * Handler() with no arguments binds to the looper of the thread that first initializes
     * AppService, and that thread must have a looper. Every callback posted through it runs on
     * that thread, not on the request thread.
     */
    private static Handler handler = new Handler();

    /**
     * Fetches one page of ten apps; page is sent as given, with no range check.
     */
    public static void getAppList(int page, GetAppListCallback cb) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("http_request", "get app list begin");
                    Header header = new Header();
                    header.add("Content-Type", "application/json");
                    header.add("token", PersistentMap.getInstance().get("access_token"));
                    UrlParam urlParam = new UrlParam();
                    urlParam.add("page", String.valueOf(page));
                    urlParam.add("pageSize", "10");
                    // GET with page and pageSize as query parameters; the token rides in the
                    // header built above.
                    String rsp = Http.getInstance().get(IP + "api/v1/app/apps", urlParam, header);
                    Log.d("http_request", rsp);
                    JSONObject jsonObject = JSON.parseObject(rsp);
                    // The reply must parse to a non-null object whose status is exactly "ok". A
                    // missing status or any other value goes to onFailure.
                    if ((jsonObject != null) && (jsonObject.getString("status") != null) && (jsonObject.getString("status").equals("ok"))) {
                        JSONArray data = jsonObject.getJSONArray("data");
                        final List<AppInfo> appList = new ArrayList<>();
                        // Each element is converted field by field into an AppInfo; an empty data
                        // array still ends in onSuccess with an empty list.
                        for (int i = 0; i < data.size(); ++i) {
                            appList.add(data.getJSONObject(i).toJavaObject(AppInfo.class));
                        }
                        // The list is complete before it is posted, so the callback never sees a
                        // partly filled list.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                cb.onSuccess(appList);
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
                    // Network, parsing and conversion exceptions all end here and are reported as
                    // a plain onFailure, with the cause dropped.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.onFailure();
                        }
                    });
                }
            }
        };
        // A fresh thread is started per call, so several requests can run at once and finish in
        // any order.
        new Thread(task).start();
    }


    /**
     * Makes no request: it calls onSuccess with a newly constructed Area on a new thread, not
     * through handler, and never calls onFailure.
     */
    public static void getAreaLimitation(AreaLimitationCallback cb) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                cb.onSuccess(new Area());
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Fetches the category list with no paging parameters; the status check and posting follow
     * getAppList.
     */
    public static void getAppCategoryList(GetAppCategoryListCallback cb){
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("http_request", "get app list begin");
                    Header header = new Header();
                    header.add("Content-Type", "application/json");
                    header.add("token", PersistentMap.getInstance().get("access_token"));
                    UrlParam urlParam = new UrlParam();
                    String rsp = Http.getInstance().get(IP + "api/v1/app/class/classs", urlParam, header);
                    Log.d("http_request", rsp);
                    JSONObject jsonObject = JSON.parseObject(rsp);
                    if ((jsonObject != null) && (jsonObject.getString("status") != null) && (jsonObject.getString("status").equals("ok"))) {
                        JSONArray data = jsonObject.getJSONArray("data");
                        final List<Category> appList = new ArrayList<>();
                        for (int i = 0; i < data.size(); ++i) {
                            appList.add(data.getJSONObject(i).toJavaObject(Category.class));
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                cb.onSuccess(appList);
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
        new Thread(task).start();
    }

    /**
     * POSTs a category filter to the condition endpoint, ten apps per page.
     */
    public static void getAppListByCategory(Category category, int page, GetAppListCallback cb) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("http_request", "get app list begin");
                    Header header = new Header();
                    header.add("Content-Type", "application/json");
                    header.add("token", PersistentMap.getInstance().get("access_token"));
                    UrlParam urlParam = new UrlParam();
                    urlParam.add("page", String.valueOf(page));
                    urlParam.add("pageSize", "10");
                    // Builds JSON by concatenation without escaping, e.g. classId 7 gives
                    // {"appClass":"7"}. A null category or classId throws, and the catch turns
                    // that into onFailure.
                    String body = "{\"appClass\":\"" + category.classId.toString() + "\"}";
                    // Besides the JSON body, page and pageSize still go as query parameters.
                    String rsp = Http.getInstance().post(IP + "api/v1/app/apps/condition", body, urlParam, header, null);
                    Log.d("http_request", rsp);
                    JSONObject jsonObject = JSON.parseObject(rsp);
                    if ((jsonObject != null) && (jsonObject.getString("status") != null) && (jsonObject.getString("status").equals("ok"))) {
                        JSONArray data = jsonObject.getJSONArray("data");
                        final List<AppInfo> appList = new ArrayList<>();
                        for (int i = 0; i < data.size(); ++i) {
                            appList.add(data.getJSONObject(i).toJavaObject(AppInfo.class));
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                cb.onSuccess(appList);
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
        new Thread(task).start();
    }


    /**
     * Fetches the first page of at most five advertisements with a GET.
     */
    public static void getAdvertisementList(GetAdvertisementListCallback cb) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("http_request", "get app list begin");
                    Header header = new Header();
                    header.add("Content-Type", "application/json");
                    header.add("token", PersistentMap.getInstance().get("access_token"));
                    UrlParam urlParam = new UrlParam();
                    urlParam.add("page", "1");
                    urlParam.add("pageSize", "5");
                    Map<String, String> params = new HashMap<>();
                    params.put("adType", "I");
                    params.put("adStatus", "1");
                    params.put("approvalStatus", "3");
                    String body = JSON.toJSONString(params);
                    String rsp = Http.getInstance().get(IP + "api/v1/ad/ads", urlParam, header);
                    Log.d("http_request", rsp);
                    JSONObject jsonObject = JSON.parseObject(rsp);
                    if ((jsonObject != null) && (jsonObject.getString("status") != null) && (jsonObject.getString("status").equals("ok"))) {
                        JSONArray data = jsonObject.getJSONArray("data");
                        final List<Advertisement> advertisementList = new ArrayList<>();
                        for (int i = 0; i < data.size(); ++i) {
                            advertisementList.add(data.getJSONObject(i).toJavaObject(Advertisement.class));
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                cb.onSuccess(advertisementList);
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
        new Thread(task).start();
    }

    /**
     * Posts the installed package names and returns the server's entries, each marked when the
     * server's versionCode is newer than the installed one.
     */
    public static void getAppAvailable(final List<PackageInfo> packageInfo, GetAppAvailableCallBack callBack) {
    	new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("http_request", "get app update begin");
                    Header header = new Header();
                    header.add("Content-Type", "application/json");
                    header.add("token", PersistentMap.getInstance().get("access_token"));
                    String body ="";
                    // Maps package name to installed versionCode; if a package appears twice, the
                    // later versionCode wins.
                    Map<String,Integer> installedVersions = new HashMap<>();
                    for(PackageInfo appInfo:packageInfo) {
                    	// Each entry is prefixed with a comma, e.g. packages a and b give
                    	// ,{"appPackage":"a"},{"appPackage":"b"}.
                    	body = body + ",{\"appPackage\":\""+appInfo.packageName+"\"}";
                    	installedVersions.put(appInfo.packageName,appInfo.versionCode);
                    }
                    // Drops the leading comma and wraps the entries in brackets, giving
                    // [{...a},{...b}]; an empty list gives [].
                    body="["+(body.isEmpty() ? "" : body.substring(1))+"]";
                    JSONObject object  = JSON.parseObject(Http.getInstance().post(IP + "api/v1/app/installed/apps",body,null,header,null));
                    if ((object != null) && (object.getString("status") != null) && (object.getString("status").equals("ok"))) {
                            JSONArray data = object.getJSONArray("data");
                            ArrayList<InstalledAppInfo>arrayList = new ArrayList<>();
                            for(int i=0;i<data.size();i++) {
                            	InstalledAppInfo appInfo = data.getJSONObject(i).toJavaObject(InstalledAppInfo.class);
                            	// The containsKey check comes first, so get never returns null for
                            	// unboxing. Installed 3 and server 5 sets updateAvailable; equal
                            	// or lower versions, or packages not sent, keep the value
                            	// converted from JSON.
                            	if(installedVersions.containsKey(appInfo.appPackage)&&installedVersions.get(appInfo.appPackage)<appInfo.versionCode) {
                            		appInfo.updateAvailable = true;
                            	}
                            	arrayList.add(appInfo);
                            }
                            // Unlike the other requests, these callbacks run on the worker thread,
                            // so a receiver updating UI must switch threads itself.
                            if (callBack != null) {
                                callBack.onSuccess(arrayList);
                            }
                        } else {
                            callBack.onFailure();
                        }
                } catch (Exception e) {
                    callBack.onFailure();
                }
            }
        }).start();
    }
    
    
    /**
     * Searches by app name with a page size chosen by the caller.
     */
    public static void searchApp(final String keyword, final int page, final int pagesize, SearchAppCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("http_request", "get app list begin");
                    Header header = new Header();
                    header.add("Content-Type", "application/json");
                    header.add("token", PersistentMap.getInstance().get("access_token"));
                    UrlParam urlParam = new UrlParam();
                    urlParam.add("page", String.valueOf(page));
                    urlParam.add("pageSize", String.valueOf(pagesize));
                    Map<String, String> params = new HashMap<>();
                    params.put("appName", keyword);
                    // toJSONString escapes the keyword, e.g. a"b becomes {"appName":"a\"b"}.
                    String body = JSON.toJSONString(params);
                    String rsp = Http.getInstance().post(IP + "api/v1/app/apps/condition", body,urlParam, header,null);
                    // The log tag carries the page number, e.g. appsearch2.
                    Log.d("appsearch"+page, rsp);
                    JSONObject object = JSON.parseObject(rsp);
                    if ((object != null) && (object.getString("status") != null) && (object.getString("status").equals("ok"))) {
                        JSONArray data = object.getJSONArray("data");
                        ArrayList<AppInfo> appList = new ArrayList<>();
                        for (int i = 0; i < data.size(); ++i) {
                            appList.add(data.getJSONObject(i).toJavaObject(AppInfo.class));
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Echoes keyword, page and pagesize, so the receiver can match the
                                // result to its request.
                                callback.onSuccess(appList, keyword, page, pagesize);
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(keyword, page, pagesize);
                            }
                        });
                    }
                } catch (Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(keyword, page, pagesize);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Result pair for getAppList and getAppListByCategory; exactly one of the two is posted per
     * request.
     */
    public interface GetAppListCallback {
        void onSuccess(List<AppInfo> list);

        void onFailure();
    }

    /**
     * Used by getAreaLimitation, which only ever calls onSuccess.
     */
    public interface AreaLimitationCallback{
        void onSuccess(Area area);
        void onFailure();
    }

    /**
     * Receives the converted category list, or onFailure when the status check fails or an
     * exception is thrown.
     */
    public interface GetAppCategoryListCallback {
        void onSuccess(List<Category> categories);
        void onFailure();
    }


    public interface GetAdvertisementListCallback {
        void onSuccess(List<Advertisement> advertisements);
        void onFailure();
    }


    /**
     * Called from the request thread, not through handler; the list carries updateAvailable flags
     * set by getAppAvailable.
     */
    public interface GetAppAvailableCallBack{
    		void onSuccess(ArrayList<InstalledAppInfo> list);
    		void onFailure();
    	
    }

    /**
     * Both methods receive the request's keyword and paging values back.
     */
    public interface SearchAppCallback {
        void onSuccess(ArrayList<AppInfo> list, String keyword, int page, int pagesize);

        void onFailure(String keyword, int page, int pagesize);
    }
}
