/*
 * Drives the paged app lists of AppListActivity and CategoryAppListActivity against a StoreServer
 * that each test starts with its own data, and checks the rows, the load-more footer, the blank
 * image and the toast. Each test builds its data, optionally padded by withExtraApps, then starts
 * the server, builds the activity and waits for rows. rows() leaves out footer views, so the
 * counts are app rows only. scrollToEnd flings the list and runs the main looper so the list can
 * ask for its next page, and footerText reads the footer's status text. The server field is shared
 * with stop(), which closes whichever server the test last started, including one restarted on the
 * same port.
 */
package com.example.appstore.appstore.activity;

import static com.example.appstore.appstore.StoreTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.example.appstore.appstore.R;
import com.example.appstore.appstore.StoreTestSupport;
import com.example.appstore.appstore.model.Category;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import storeserver.StoreServer;

/** The all-apps and category lists, paged through LoadMoreListView. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * Reassigned when a test restarts the store, so stop() always closes the latest instance.
     */
    private StoreServer server;

    /** As on a device once the user has touched the screen (no row stays selected). */
    @Before
    public void touchMode() {
        // Runs before each test builds its activity, so the list is created in touch mode.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
    }

    @After
    public void stop() {
        // Null when a test fails before starting a store; the guard keeps a NullPointerException
        // here from hiding that failure.
        if (server != null) {
            server.stop();
        }
    }

    /** The store's data plus "Extra 0".."Extra n-1" (category TOOL, downloaded i times, oldest). */
    public static File withExtraApps(int n) throws Exception {
        return StoreTestSupport.dataFile(d -> {
            JSONArray apps = d.getJSONArray("apps");
            for (int i = 0; i < n; i++) {
                // apps[1] is the template for every extra; cloning it before put leaves the
                // template entry's own fields unchanged. With withExtraApps(9), the test below
                // expects 13 rows, so the store's data brings 4 apps and the extras bring 9.
                JSONObject app = (JSONObject) apps.getJSONObject(1).clone();
                app.put("appPackage", "com.example.extra" + i);
                app.put("appName", "Extra " + i);
                app.put("downloadTimes", i);
                app.put("createTime", i);
                apps.add(app);
            }
        });
    }

    private static int rows(ListView list) {
        // A null adapter counts as no rows, which is the state the empty-store test expects. With
        // one footer and 10 loaded apps, getCount() is 11, so this returns 10.
        return list.getAdapter() == null ? 0 : list.getCount() - list.getFooterViewsCount();
    }

    /** Flings the list up until its last row shows. */
    private static void scrollToEnd(ListView list) {
        // Stops early once the last position, the footer, is visible, and gives up after 5 flings.
        // Idling the main looper for a second after each fling lets the scroll finish and its
        // listeners run.
        for (int i = 0; i < 5 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            list.fling(20000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    private static TextView footerText(ListView list) {
        // Only meaningful after scrollToEnd, when the footer is the last child on screen; its
        // second child is the text that the assertions read.
        ViewGroup footer = (ViewGroup) list.getChildAt(list.getChildCount() - 1);
        return (TextView) footer.getChildAt(1);
    }

    @Test
    public void allAppsLoadsTenAPageUntilTheLast() throws Exception {
        File data = withExtraApps(9);
        server = StoreTestSupport.startStore(data);
        AppListActivity a = Robolectric.buildActivity(AppListActivity.class).setup().get();
        ListView list = a.findViewById(R.id.loadmore_listview);
        // Ten rows is the first page; the other 3 of the 13 wait for the next page.
        await(() -> rows(list) == 10);
        // a page that fails is asked for again by the next scroll, once the store answers
        int port = server.port();
        // The port is kept so the store can come back at the same address after the failed
        // request.
        server.stop();
        scrollToEnd(list);
        // The hidden footer is what this list shows after the page request fails.
        await(() -> list.getChildAt(list.getChildCount() - 1).getVisibility() == View.GONE); // the footer
        // The same port is reused because the app keeps asking the address it already holds.
        server = new StoreServer(port, data);
        server.start();
        // Flinging back up first makes the next scrollToEnd a fresh scroll to the end, which is
        // what asks for the failed page again.
        list.fling(-20000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        scrollToEnd(list);
        // 10 from the first page plus the remaining 3.
        await(() -> rows(list) == 13);
        // A further scroll gets an empty page: the footer shows has_no_more, and the count stays
        // at 13.
        scrollToEnd(list);
        TextView noMore = footerText(list);
        assertEquals(a.getString(R.string.has_no_more), noMore.getText().toString());
        assertEquals(View.VISIBLE, noMore.getVisibility());
        assertEquals(13, rows(list));
    }

    @Test
    public void allAppsShowsBlankWhenTheStoreIsEmpty() throws Exception {
        // Every app is removed from the data, so the very first page is empty.
        server = StoreTestSupport.startStore(StoreTestSupport.dataFile(d -> d.put("apps", new JSONArray())));
        AppListActivity a = Robolectric.buildActivity(AppListActivity.class).setup().get();
        ImageView blank = a.findViewById(R.id.iv_blank);
        await(() -> blank.getDrawable() != null);
        // The adapter is never set, so rows() would report 0.
        assertNull(((ListView) a.findViewById(R.id.loadmore_listview)).getAdapter());
    }

    private CategoryAppListActivity open(String code, String name) {
        // The Category travels serialized under the key "Category", and its classCode picks which
        // apps the list asks for.
        Category category = new Category();
        category.classCode = code;
        category.className = name;
        Bundle bundle = new Bundle();
        bundle.putSerializable("Category", category);
        Intent intent = new Intent().putExtras(bundle);
        return Robolectric.buildActivity(CategoryAppListActivity.class, intent).setup().get();
    }

    @Test
    public void categoryListsOnlyItsApps() throws Exception {
        server = StoreTestSupport.startStore(null);
        CategoryAppListActivity a = open("TOOL", "Tools");
        ListView list = a.findViewById(R.id.loadmore_listview);
        await(() -> rows(list) == 2);
        // The extra second of idling lets any late or repeated page arrive, so a doubled list
        // would fail the next assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, rows(list));
        assertEquals("Calculator", ((TextView) list.getChildAt(0).findViewById(R.id.app_title)).getText().toString());
        assertEquals("Receipt Printer", ((TextView) list.getChildAt(1).findViewById(R.id.app_title)).getText().toString());
        // Neither a toast nor a blank image means the empty-category path did not run for a
        // category that has apps.
        assertNull(ShadowToast.getLatestToast());
        assertNull(((ImageView) a.findViewById(R.id.iv_blank)).getDrawable());
    }

    @Test
    public void categoryOfTenAppsEndsWithNoMore() throws Exception {
        // Calculator, Receipt Printer and Extra 0..7: a full first page, then an empty one.
        server = StoreTestSupport.startStore(withExtraApps(8));
        CategoryAppListActivity a = open("TOOL", "Tools");
        ListView list = a.findViewById(R.id.loadmore_listview);
        // Calculator, Receipt Printer and 8 extras make exactly 10, so the second page comes back
        // empty.
        await(() -> rows(list) == 10);
        scrollToEnd(list);
        TextView noMore = footerText(list);
        await(() -> noMore.getVisibility() == View.VISIBLE);
        assertEquals(10, rows(list));
    }

    @Test
    public void categoryWithoutAppsShowsBlankAndToast() throws Exception {
        server = StoreTestSupport.startStore(null);
        // No app in the data has the code "NONE", so the first page is empty, which shows the
        // blank image and the toast.
        CategoryAppListActivity a = open("NONE", "Empty");
        ImageView blank = a.findViewById(R.id.iv_blank);
        await(() -> blank.getDrawable() != null);
        assertEquals(a.getString(R.string.no_category_app), ShadowToast.getTextOfLatestToast());
    }
}
