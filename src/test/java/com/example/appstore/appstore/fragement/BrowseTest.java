/*
 * Browses the main screen's tabs against a local store server: the home tab's app grid and ad
 * carousel, pull-to-refresh, the category list and the rank list. start launches the server with
 * the given data file and waits for the tab pager before returning. next pops the screen a tap
 * started and checks which one it is, and stop shuts the server down after each test.
 */
package com.example.appstore.appstore.fragement;

import static com.example.appstore.appstore.StoreTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.example.appstore.appstore.R;
import com.example.appstore.appstore.StoreTestSupport;
import com.example.appstore.appstore.activity.AppDetailActivity;
import com.example.appstore.appstore.activity.AppListActivity;
import com.example.appstore.appstore.activity.CategoryAppListActivity;
import com.example.appstore.appstore.activity.KillerActivity;
import com.example.appstore.appstore.model.AppInfo;
import com.example.appstore.appstore.model.Category;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import storeserver.StoreServer;

/** The home, category and rank tabs of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    private StoreServer server;

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    private KillerActivity start(File data) throws Exception {
        server = StoreTestSupport.startStore(data);
        KillerActivity a = Robolectric.buildActivity(KillerActivity.class).setup().get();
        await(() -> a.findViewById(R.id.viewpager) != null);
        return a;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Pops the next started intent and fails unless it targets the given screen.
     */
    private static Intent next(KillerActivity a, Class<?> screen) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void homeShowsNewestAppsAndAdsAndOpensAllApps() throws Exception {
        KillerActivity a = start(null);
        GridView grid = a.findViewById(R.id.s_home_appcenter_gridview);
        ViewPager ads = a.findViewById(R.id.advertisement_viewpager);
        await(() -> grid.getChildCount() > 0 && ads.getChildCount() > 0);

        // The grid shows four apps with Calculator first, and the carousel holds two ad pages.
        assertEquals(4, grid.getAdapter().getCount());
        assertEquals("Calculator", text(grid.getChildAt(0), R.id.app_title));
        assertEquals(2, ads.getChildCount());
        ImageView icon = grid.getChildAt(0).findViewById(R.id.app_icon);
        // The icon counts as loaded only once Glide has set its drawable.
        await(() -> icon.getDrawable() instanceof GlideDrawable);

        a.findViewById(R.id.all_app).performClick();
        next(a, AppListActivity.class);
    }

    /** Pulls the layout down from three quarters of its height, far past the refresh threshold. */
    private static void pull(View layout) {
        long t = SystemClock.uptimeMillis();
        // x stays at the centre. Ten moves of 40 px every 20 ms carry the finger 400 px down in
        // 200 ms, and it lifts at 300 ms at that point.
        float x = layout.getWidth() / 2f, y = layout.getHeight() * 3 / 4f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + i * 40, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y + 400, 0));
    }

    @Test
    public void pullToRefreshReloadsAndTheCarouselStillStepsOncePerPeriod() throws Exception {
        KillerActivity a = start(null);
        GridView grid = a.findViewById(R.id.s_home_appcenter_gridview);
        ViewPager ads = a.findViewById(R.id.advertisement_viewpager);
        await(() -> grid.getAdapter() != null && ads.getChildCount() > 0);
        // The current adapter and first ad view are kept, so the reload shows up as their
        // replacement.
        ListAdapter apps = grid.getAdapter();
        View ad = ads.getChildAt(0);
        List<Integer> pages = new ArrayList<>();
        // Records every page the carousel selects after the refresh.
        ads.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float offset, int offsetPixels) {
            }

            public void onPageSelected(int position) {
                pages.add(position);
            }

            public void onPageScrollStateChanged(int state) {
            }
        });

        pull(a.findViewById(R.id.refreshLayout));
        // The refresh must rebuild both the grid adapter and the carousel pages.
        await(() -> grid.getAdapter() != apps && ads.getChildCount() > 0 && ads.getChildAt(0) != ad);
        assertEquals(4, grid.getAdapter().getCount());

        // The first step comes 5 s after the load; a timer left over from the first load would
        // step again at once.
        await(() -> !pages.isEmpty());
        // After the first step, a further 1.5 s must pass with no second step, leaving exactly
        // page 1.
        long end = System.currentTimeMillis() + 1500;
        await(() -> System.currentTimeMillis() > end);
        assertEquals(Arrays.asList(1), pages);
    }

    @Test
    public void categoriesTabOpensTheTappedCategory() throws Exception {
        KillerActivity a = start(null);
        RecyclerView list = a.findViewById(R.id.catalist);
        // Three categories load, with Payment first; tapping it passes that Category, whose code
        // is PAY.
        await(() -> list.getChildCount() == 3);
        assertEquals("Payment", text(list.getChildAt(0), R.id.cataname));

        list.getChildAt(0).findViewById(R.id.catogoryitem).performClick();
        Category category = (Category) next(a, CategoryAppListActivity.class).getSerializableExtra("Category");
        assertEquals("PAY", category.classCode);
    }

    @Test
    public void rankPutsTheTopThreeInTheHeaderAndNumbersTheRestFromFour() throws Exception {
        // The store data gains two extra apps, so six apps are ranked; the rank tab is pager page
        // 2.
        KillerActivity a = start(com.example.appstore.appstore.activity.BrowseTest.withExtraApps(2));
        ((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(2);
        ListView list = a.findViewById(R.id.lv_rank);
        // One header item holds ranks 1 to 3, followed by three numbered rows: 1 + 3 items, all
        // laid out.
        await(() -> list.getCount() == 1 + 3 && list.getChildCount() == 1 + 3);

        assertEquals("Receipt Printer", text(a.findViewById(R.id.ll_no1), R.id.tv_no1));
        assertEquals("QuickPay", text(a.findViewById(R.id.ll_no2), R.id.tv_no2));
        assertEquals("Calculator", text(a.findViewById(R.id.ll_no3), R.id.tv_no3));
        // Ranks 4 to 6 with their apps, in list order after the header.
        String[][] rows = {{"4", "Shelf Stock"}, {"5", "Extra 1"}, {"6", "Extra 0"}};
        for (int i = 0; i < rows.length; i++) {
            View row = list.getChildAt(1 + i);
            assertEquals(rows[i][0], text(row, R.id.tv_rank_no));
            assertEquals(rows[i][1], text(row, R.id.app_title));
        }

        a.findViewById(R.id.ll_no1).performClick();
        assertEquals("Receipt Printer", ((AppInfo) next(a, AppDetailActivity.class).getSerializableExtra("AppInfo")).appName);
        // Child 1 is the first numbered row, rank 4.
        list.getChildAt(1).performClick();
        assertEquals("Shelf Stock", ((AppInfo) next(a, AppDetailActivity.class).getSerializableExtra("AppInfo")).appName);
    }
}
