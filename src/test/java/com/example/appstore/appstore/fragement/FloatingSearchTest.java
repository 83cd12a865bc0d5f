/*
 * Robolectric tests for the main screen's floating search, plus one test of how AppService reacts
 * to replies that have no status. Each test starts a local StoreServer and points the JVM-wide
 * HTTP proxy properties at it, or at a bare HttpServer, so the app's requests reach a local
 * server; tearDown clears those properties and stops both servers. searchPay builds the main
 * activity, submits "pay" and waits for the first ten results. The tests then scroll to load more,
 * open a result, clear the query to get hot words back, or stop and restart the server to see a
 * failed page requested again.
 */
package com.example.appstore.appstore.fragement;

import static com.example.appstore.appstore.StoreTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.arlib.floatingsearchview.FloatingSearchView;
import com.example.appstore.appstore.R;
import com.example.appstore.appstore.StoreTestSupport;
import com.example.appstore.appstore.activity.AppDetailActivity;
import com.example.appstore.appstore.activity.KillerActivity;
import com.example.appstore.appstore.model.AppInfo;
import com.example.appstore.appstore.model.Category;
import com.example.appstore.appstore.model.InstalledAppInfo;
import com.example.appstore.appstore.service.AppService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import storeserver.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class FloatingSearchTest {
    /**
     * Set by searchPay or by the test itself; tearDown stops it unconditionally, so every test
     * must start one.
     */
    private StoreServer store;
    /**
     * Only the reply-without-status test creates this server, hence the null check in tearDown.
     */
    private HttpServer other;

    @After
    public void tearDown() {
        // Proxy properties are global to the JVM, so leaving them set would route later tests
        // through a port that is already closed.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        store.stop();
        if (other != null) {
            other.stop(0);
        }
    }

    @Test
    public void queryShowsResultsPageByPageAndClearingShowsHotWords() throws Exception {
        KillerActivity a = searchPay(payApps());
        FloatingSearchView box = a.findViewById(R.id.floating_search_view);
        // The FloatingSearchView's first child is used as its text input, here and in searchPay.
        EditText input = (EditText) box.getChildAt(0);
        RecyclerView list = a.findViewById(R.id.appsearchlist);
        assertEquals("QuickPay", ((TextView) list.getChildAt(0).findViewById(R.id.appname)).getText().toString());
        TextView download = list.getChildAt(0).findViewById(R.id.install).findViewById(R.id.inner_button);
        // The install button reads the download label once the row has settled for an app that is
        // not installed.
        await(() -> a.getString(R.string.download).equals(download.getText().toString()));

        // Scrolling far past the end makes the list ask for the next page: 10 first-page rows plus
        // the remaining 6 give 16.
        list.scrollBy(0, 100000);
        await(() -> items(a, R.id.appsearchlist) == 16);

        list.getChildAt(0).findViewById(R.id.appitem).performClick();
        // awaitStarted skips component-less intents such as permission requests, so this is the
        // tap's own launch.
        Intent detail = awaitStarted(shadowOf(a));
        assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen is built from the captured intent to check it shows the same app as
        // the tapped row.
        AppDetailActivity d = Robolectric.buildActivity(AppDetailActivity.class, detail).setup().get();
        assertEquals(((TextView) list.getChildAt(0).findViewById(R.id.appname)).getText().toString(),
                ((TextView) d.findViewById(R.id.appname)).getText().toString());

        input.requestFocus();
        input.setText("");
        box.clearSearchFocus();
        // Clearing the text and the focus brings back the hot-word list, with three entries from
        // the store's data, in place of the results list.
        await(() -> items(a, R.id.keywordlist) == 3);
        assertNull(a.findViewById(R.id.appsearchlist));
        // a blank search keeps the hot words
        input.setText(" ");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Idling the main looper lets any search the blank query might have posted run before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(a.findViewById(R.id.appsearchlist));

        RecyclerView hot = a.findViewById(R.id.keywordlist);
        // Tapping the third hot word copies its text into the query and starts a search, which
        // brings the results list back.
        hot.getChildAt(2).performClick();
        assertEquals("银行", box.getQuery());
        await(() -> a.findViewById(R.id.appsearchlist) != null);
    }

    @Test
    public void aPageThatFailedToLoadIsAskedForAgain() throws Exception {
        // The data file is kept so the server can be restarted with the same apps.
        File data = payApps();
        KillerActivity a = searchPay(data);
        RecyclerView list = a.findViewById(R.id.appsearchlist);
        // The port is saved before stopping so the new server listens where the proxy properties
        // already point.
        int port = store.port();
        store.stop();
        list.scrollBy(0, 100000);
        // With the server down, the second-page request fails and the list shows the load_fail
        // toast.
        await(() -> a.getString(R.string.load_fail).equals(ShadowToast.getTextOfLatestToast()));
        store = new StoreServer(port, data);
        store.start();
        // Scrolling back up and down again triggers another load; reaching 16 shows the failed
        // page was asked for again rather than skipped.
        list.scrollBy(0, -100000);
        list.scrollBy(0, 100000);
        await(() -> items(a, R.id.appsearchlist) == 16);
    }

    /** QuickPay and 15 more "Pay" apps: 16 results, 10 a page. */
    private static File payApps() throws Exception {
        return StoreTestSupport.dataFile(d -> {
            for (int i = 0; i < 15; i++) {
                // Each copy clones the first app so it keeps its other fields; only the name and
                // package change, giving 16 "Pay" apps.
                JSONObject app = (JSONObject) d.getJSONArray("apps").getJSONObject(0).clone();
                d.getJSONArray("apps").add(app.fluentPut("appName", "Pay Tool " + i).fluentPut("appPackage", "com.example.pay" + i));
            }
        });
    }

    /** The main screen against a store with the data, its floating search showing the first page for "pay". */
    private KillerActivity searchPay(File data) throws Exception {
        // Stored in the field so tearDown stops it.
        store = StoreTestSupport.startStore(data);
        // AppService's host is fixed in the code: reach it through the stand-in as a proxy
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(store.port()));
        KillerActivity a = Robolectric.buildActivity(KillerActivity.class).setup().get();
        // searchFragement is set some time after setup, so the search view is touched only once it
        // exists.
        await(() -> a.searchFragement != null);
        EditText input = (EditText) ((FloatingSearchView) a.findViewById(R.id.floating_search_view)).getChildAt(0);
        input.setText("pay");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(() -> items(a, R.id.appsearchlist) == 10);
        return a;
    }

    @Test
    public void repliesWithoutStatusAndAnEmptyPackageListStillCallBack() throws Exception {
        // Started only because tearDown stops store; the requests in this test go to other.
        store = StoreTestSupport.startStore(null);
        other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", ex -> {
            // Every path answers 200 with the two-byte body "{}", and the declared length must
            // match what is written.
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
            ex.close();
        });
        other.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(other.getAddress().getPort()));
        // Callbacks may run on other threads while await polls, hence a thread-safe list.
        List<String> results = new CopyOnWriteArrayList<>();
        AppService.GetAppListCallback cb = new AppService.GetAppListCallback() {
            @Override
            public void onSuccess(List<AppInfo> list) {
                results.add("ok");
            }

            @Override
            public void onFailure() {
                results.add("failed");
            }
        };
        Category category = new Category();
        category.classId = "1";
        AppService.getAppList(1, cb);
        AppService.getAppListByCategory(category, 1, cb);
        AppService.getAppAvailable(new ArrayList<>(), new AppService.GetAppAvailableCallBack() {
            @Override
            public void onSuccess(ArrayList<InstalledAppInfo> list) {
                results.add("ok");
            }

            @Override
            public void onFailure() {
                results.add("failed");
            }
        });
        // Each of the three calls must call back once, and a "{}" reply without a status must
        // count as a failure, even for the empty package list.
        await(() -> results.size() == 3);
        assertEquals(Arrays.asList("failed", "failed", "failed"), results);
    }

    private static int items(KillerActivity a, int id) {
        RecyclerView list = a.findViewById(id);
        // -1 tells a list that is absent from the screen apart from one that is empty.
        return list == null ? -1 : list.getLayoutManager().getItemCount();
    }

    /** The next activity started by component, passing over permission requests. */
    private static Intent awaitStarted(ShadowActivity shadow) {
        // A component-less intent at the head of the queue is removed so the next poll can look
        // past it; await repeats until an intent with a component is first.
        await(() -> {
            Intent next = shadow.peekNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                shadow.getNextStartedActivity();
            }
            return next != null && next.getComponent() != null;
        });
        // Takes that intent off the queue so later checks start after it.
        return shadow.getNextStartedActivity();
    }
}
