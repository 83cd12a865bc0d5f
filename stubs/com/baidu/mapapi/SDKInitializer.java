// Stand-in for the Baidu map SDK (SDKInitializer): keeps the API key; no Baidu service is contacted.
package com.baidu.mapapi;

public class SDKInitializer {
    private static volatile String apiKey;

    private SDKInitializer() {
    }

    public static void setApiKey(String key) {
        apiKey = key;
    }
}
