package com.example.appstore.appstore.fragement;

import static com.example.appstore.appstore.StoreTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.example.appstore.appstore.R;
import com.example.appstore.appstore.StoreTestSupport;
import com.example.appstore.appstore.activity.AppDetailActivity;
import com.example.appstore.appstore.activity.AppDetailTest;
import com.example.appstore.appstore.activity.KillerActivity;
import com.example.appstore.appstore.model.InstalledAppInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import storeserver.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class MyAppTest {
    private static final String PKG = "com.example.calc";
    private StoreServer store;
    private final Context ctx = StoreTestSupport.context();

    @Before
    public void setUp() throws Exception {
        store = StoreTestSupport.startStore(null);
        AppDetailTest.registerAppChangedReceiver(ctx);
    }

    @After
    public void tearDown() {
        store.stop();
    }

    @Test
    public void listsAnInstalledAppTheStoreKnowsAndDropsItAfterRemoval() {
        // Calculator 1.1 is installed; the store has 1.2.
        PackageInfo pi = new PackageInfo();
        pi.packageName = PKG;
        pi.versionCode = 2;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = PKG;
        shadowOf(ctx.getPackageManager()).installPackage(pi);

        KillerActivity a = Robolectric.buildActivity(KillerActivity.class).setup().get();
        await(() -> a.findViewById(R.id.viewpager) != null);
        ((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(3);
        await(() -> a.findViewById(R.id.applist) != null);
        RecyclerView list = a.findViewById(R.id.applist);
        await(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("Calculator", ((TextView) row.findViewById(R.id.app_title)).getText().toString());
        assertEquals("1.2", ((TextView) row.findViewById(R.id.app_version)).getText().toString());
        assertEquals(ctx.getString(R.string.updata), ((TextView) row.findViewById(R.id.inner_button)).getText().toString());

        row.findViewById(R.id.textarea).performClick();
        Intent detail = shadowOf((Application) ctx).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(PKG, ((InstalledAppInfo) detail.getSerializableExtra("AppInfo")).appPackage);

        row.findViewById(R.id.iv_app_remove).performClick();
        Intent delete = shadowOf((Application) ctx).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + PKG, delete.getDataString());

        // The system removes it and says so.
        shadowOf(ctx.getPackageManager()).removePackage(PKG);
        ctx.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + PKG)));
        await(() -> list.getChildCount() == 0);
    }
}
