/*
 * Holds string key names for the user id, access token and store address.
 */
package com.example.appstore.appstore.config;

public final class Constants {

    public static final String KEY_USER_ID = "userId";
    public static final String KEY_ACCESS_TOKEN = "access_token";

    //网络地址
    public final static String AppStore_IP = "AppStore_IP";

}
