package com.example.appstore.appstore.activity;

import static com.example.appstore.appstore.StoreTestSupport.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.appstore.appstore.R;
import com.example.appstore.appstore.StoreTestSupport;
import com.example.appstore.appstore.utils.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import storeserver.StoreServer;

/**
 * Not one of the tests (its name keeps it out of the suite): starts the app as a user does and prints what its screen
 * shows. {@code mvn -q test -Dtest=AppStartMain} uses a stand-in of its own; {@code -Dstore=http://127.0.0.1:8080}
 * points the app at one already running, as SetIPActivity would.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartMain {

    @Test
    public void startAndPrintTheScreen() throws Exception {
        String url = System.getProperty("store");
        StoreServer own = null;
        if (url == null) {
            own = StoreTestSupport.startStore(null);
            System.setProperty("http.proxyHost", "127.0.0.1"); // AppService (the floating search) reaches it too
            System.setProperty("http.proxyPort", String.valueOf(own.port()));
        } else {
            ShadowBuild.setSerial(StoreTestSupport.SERIAL);
            SpUtils.putString(StoreTestSupport.context(), "AppStore_IP", url);
        }
        KillerActivity a = Robolectric.buildActivity(KillerActivity.class).setup().get();
        await(() -> a.findViewById(R.id.viewpager) != null || ShadowAlertDialog.getLatestAlertDialog() != null);
        long settled = System.currentTimeMillis() + 3000; // the pages fetch their lists
        await(() -> System.currentTimeMillis() > settled);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println(dialog == null ? "== main screen ==" : "== dialog ==");
        print(dialog == null ? a.getWindow().getDecorView() : dialog.getWindow().getDecorView());
        if (own != null) {
            own.stop();
        }
    }

    private static void print(View v) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
