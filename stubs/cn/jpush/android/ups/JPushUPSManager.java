// Stand-in for the JPush SDK (JPushUPSManager): no push server here; registration answers on the main thread with code 0 when an app key is given, else 1.
package cn.jpush.android.ups;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class JPushUPSManager {
    private JPushUPSManager() {
    }

    public static void registerToken(Context context, String appId, String appKey, String appSecret, final UPSRegisterCallBack callback) {
        final int code = TextUtils.isEmpty(appId) ? 1 : 0;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(new TokenResult(code));
                }
            });
        }
    }
}
