/*
 * Names shared app-wide as statics, mostly final String keys for the push connection, install
 * state, maps and language. A few members are not final and can be reassigned at runtime, so they
 * act as shared mutable state rather than constants; every reader sees the latest assignment.
 */
package com.example.appstore.appstore.model;

public class GlobalConstants {
    public static final String IS_MQCONNECT = "IS_MQCONNECT";
    public static final String MQTTURL = "mqtturl";
    public static final String QOS = "qos";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String ISSETALSIS = "issetalis";
    public static final String IS_BindSuccess = "isBindSuccess";
    public static final String IsInLocation = "isInLocation";
    public static final String Prompt_update = "Prompt_update";
    public static final String INSTALL_STATE = "INSTALL_STATE";
    public static final String appFilePath = "appFilePath";
    /**
     * Not final and starts empty; whatever code last assigns it decides what every reader gets.
     */
    public static String appPackageName = "";
    public static final String JPushKEY = "JPushKEY";
    public static final String BaiduMapKEY = "BaiduMapKEY";
    public static final String MapType = "MapType";

    //语言
    public static String Simplified = "simplified";
    /**
     * These language names, like Simplified above them, are not final, so an assignment anywhere
     * changes them for all readers.
     */
    public static String Traditional = "traditional";
    public static String English = "english";
    public static String Russian = "Russian";
    public static String System = "System";
    //语言的标致
    public static final String LANGUAGE = "language";
    /**
     * Also not final, unlike the keys around it.
     */
    public static String SearchHistory = "SearchHistory";
    public static final String PushType = "PushType";
    public static final String LastLocation = "LastLocation";
}
