/*
 * Static holder of the application context; DownLoader.getInstance and DownloadChangeObserver read
 * it, so it must be set before either runs.
 */
package app.renvenix;

import android.content.Context;

public class EmiyaApplication {
    private static Context globalApplicationContext;

    public static void setGlobalApplicationContext(Context context) {
        globalApplicationContext = context;
    }

    public static Context getGlobalApplicationContext() {
        return globalApplicationContext;
    }
}
