/*
 * Wraps the store's user endpoints (login, register, password reset, profile lookup) as static
 * calls. Each call does one blocking HTTP request on a new thread and reports back through a
 * callback. A request counts as success only when the reply's status field equals "ok"; any other
 * reply, and any exception, ends in the failure callback. The two login paths store the returned
 * token and user id in PersistentMap. resetPassword and getUserInfo read those values back, so a
 * login must succeed before either is called. Callbacks are delivered through one shared Handler,
 * not on the worker thread.
 */
package com.example.appstore.appstore.service;

import android.os.Build;
import android.os.Handler;
import android.util.Log;

import app.renvenix.Http.Header;
import app.renvenix.Http.Http;
import app.renvenix.Http.UrlParam;
import app.renvenix.PersistentMap.PersistentMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.appstore.appstore.model.UserInfo;

import java.util.HashMap;
import java.util.Map;

public class UserService {

    /**
     * Base URL for every endpoint; each method appends its own api/v1/user path to it.
     */
    private static final String IP = "https://appstore.example:6178/appstore/";
    /**
     * Built during class initialization with no Looper argument, so it binds to the Looper of
     * whichever thread first touches UserService, and that thread must have a Looper or the
     * constructor throws. Posted callbacks run on that thread, not on the worker.
     */
    private static Handler handler = new Handler();


    /**
     * Result callback shared by login and getToken; onSuccess is posted only after the token and
     * user id are stored.
     */
    public interface LoginCallback {
        void onSuccess();
        void onFailure();
    }
    /**
     * Sends the caller's map unchanged as the JSON body, so the keys it holds are the field names
     * the server receives. Returns at once; the outcome arrives only through cb.
     */
    public static void login(final Map<String, String> data, final LoginCallback cb) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Header header = new Header();
                    header.add("Content-Type", "application/json");

                    UrlParam param = new UrlParam();
                    String json = JSON.toJSONString(data);
                     // A blocking network call, which is why the whole request runs on the new
                     // thread rather than on the caller's.
                     String result = Http.getInstance().post(
                             IP + "api/v1/user/login",
                             json, param, header, null);
                    JSONObject response = JSON.parseObject(result);
                    // Checks for null before comparing, so a missing or unparsable reply goes to
                    // onFailure instead of throwing. For example, both {"status":"fail"} and {}
                    // fail.
                    if (response != null && response.getString("status") != null && response.getString("status").equals("ok")) {
                        // Stored before the callback is posted, so code inside onSuccess can
                        // already read the token and user id.
                        PersistentMap.getInstance().set("access_token", response.getString("token"));
                        // A reply with no data object makes this chained call throw, which the
                        // catch turns into onFailure.
                        PersistentMap.getInstance().set("userId", response.getJSONObject("data").getString("userId"));
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                cb.onSuccess();
                            }
                        });
                    }
                    else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                cb.onFailure();
                            }
                        });
                    }
                } catch (Exception e) {
                    // Errors from the network call, from parsing or from a missing field are
                    // logged and then reported as onFailure, so they still end in a callback.
                    Log.e("http_request", e.toString());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.onFailure();
                        }
                    });
                }
            }
        };
        new Thread(runnable).start();
    }

    // Logs in with a fixed account, sending the device's build information along
    public static void getToken(final LoginCallback cb) {
        // Builds the whole request body inside the worker thread and handles the reply the same
        // way login does.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> data = new HashMap<>();
                    data.put("userName", "000100000000");
                    // Build values are static device constants; they are sent as extra login
                    // fields next to the account fields.
                    data.put("device", Build.DEVICE);
                    data.put("model", Build.MODEL);
                    data.put("id", Build.ID);
                    data.put("fingerprint", Build.FINGERPRINT);
                    data.put("hardware", Build.HARDWARE);
                    data.put("host", Build.HOST);
                    data.put("board", Build.BOARD);
                    data.put("bootloader", Build.BOOTLOADER);
                    data.put("brand", Build.BRAND);
                    data.put("display", Build.DISPLAY);
                    data.put("tags", Build.TAGS);
                    data.put("type", Build.TYPE);
                    data.put("user", Build.USER);
                    data.put("manufacturer", Build.MANUFACTURER);
                    data.put("password", "");
                    data.put("userType", "4");

                    Header header = new Header();
                    header.add("Content-Type", "application/json");

                    UrlParam param = new UrlParam();
                    String json = JSON.toJSONString(data);
                    String result = Http.getInstance().post(
                            IP + "api/v1/user/login",
                            json, param, header, null);
                    JSONObject response = JSON.parseObject(result);
                    // Same success test as login, so a successful call overwrites any token and
                    // user id stored earlier.
                    if (response != null && response.getString("status") != null && response.getString("status").equals("ok")) {
                        PersistentMap.getInstance().set("access_token", response.getString("token"));
                        PersistentMap.getInstance().set("userId", response.getJSONObject("data").getString("userId"));
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                cb.onSuccess();
                            }
                        });
                    }
                    else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                cb.onFailure();
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.e("http_request", e.toString());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.onFailure();
                        }
                    });
                }
            }
        };
        new Thread(runnable).start();
    }

    public interface RegisterCallback {
        void onSuccess();
        void onFailure();
    }
    /**
     * Posts the caller's map to the register endpoint. Success only triggers the callback and
     * stores nothing, so a login is still needed afterwards to get a token.
     */
    public static void register(final Map<String, String> data, final RegisterCallback cb) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Header header = new Header();
                    header.add("Content-Type", "application/json");

                    UrlParam param = new UrlParam();
                    String json = JSON.toJSONString(data);
                    String result = Http.getInstance().post(
                            IP + "api/v1/user/register",
                            json, param, header, null);
                    Log.d("http_request", result);
                    JSONObject response = JSON.parseObject(result);
                    if (response != null && response.getString("status") != null && response.getString("status").equals("ok")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                cb.onSuccess();
                            }
                        });
                    }
                    else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                cb.onFailure();
                            }
                        });
                    }
                } catch (Exception e) {
                    // Unlike the login paths, exceptions here are not logged before onFailure is
                    // posted.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.onFailure();
                        }
                    });
                }
            }
        };
        new Thread(runnable).start();
    }

    public interface ResetPasswordCallback {
        void onSuccess();
        void onFailure(String msg);
    }
    /**
     * Uses PUT to a path that embeds the stored user id; for example, userId 42 gives
     * .../api/v1/user/42/pwd. The user id is read on the calling thread before the worker starts,
     * while the token is read inside the worker. Both come from the last successful login.
     */
    public static void resetPassword(Map<String, String> data, final ResetPasswordCallback cb) {
        final String userId = PersistentMap.getInstance().get("userId");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Header header = new Header();
                    header.add("Content-Type", "application/json");
                    // Sends the stored login token as a request header alongside the JSON content
                    // type.
                    header.add("token", PersistentMap.getInstance().get("access_token"));

                    UrlParam param = new UrlParam();
                    String json = JSON.toJSONString(data);
                    String result = Http.getInstance().put(
                            IP + "api/v1/user/" + userId + "/pwd",
                            json, param, header, null);
                    Log.d("http_request", IP + "api/v1/user/" + userId + "/pwd");
                    Log.d("http_request", result);
                    // Declared final so the failure runnable posted below can read it.
                    final JSONObject response = JSON.parseObject(result);
                    if (response != null && response.getString("status") != null && response.getString("status").equals("ok")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                cb.onSuccess();
                            }
                        });
                    }
                    else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Passes the server's message field when the reply parsed.
                                // Otherwise it passes the raw reply text. The message field may
                                // itself be absent, which gives null.
                                cb.onFailure(response != null ? response.getString("message") : result);
                            }
                        });
                    }
                } catch (Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A fixed text is used here because no server reply is available to
                            // take a message from.
                            cb.onFailure("网络错误，请重试...");
                        }
                    });
                }
            }
        };
        new Thread(runnable).start();
    }

    public interface UserInfoCallback {
        void onSuccess(UserInfo userInfo);
        void onFailure();
    }
    /**
     * Sends a GET with only the stored token as a header and no user id or body. A successful
     * reply is turned into a UserInfo before the callback is posted.
     */
    public static void getUserInfo(final UserInfoCallback cb) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Header header = new Header();
                    header.add("Content-Type", "application/json");
                    header.add("token", PersistentMap.getInstance().get("access_token"));

                    String result = Http.getInstance().get(
                            IP + "api/v1/user/token",
                            null, header);
                    Log.d("http_request", result);
                    JSONObject response = JSON.parseObject(result);
                    if (response != null && response.getString("status") != null && response.getString("status").equals("ok")) {
                        // Maps the data object onto UserInfo through fastjson's field binding on
                        // the worker thread, so the callback receives a finished object. A missing
                        // data object throws into the catch.
                        final UserInfo userInfo = response.getJSONObject("data").toJavaObject(UserInfo.class);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                cb.onSuccess(userInfo);
                            }
                        });
                    }
                    else {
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
        new Thread(runnable).start();
    }
}
