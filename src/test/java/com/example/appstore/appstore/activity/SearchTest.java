/*
 * Drives the search flow against a local store server under Robolectric. The main screen's search
 * icon opens SearchActivity2, which shows hot words from the server as chips. A tapped chip, a
 * typed query or a history row each start SearchAppListActivity with the keyword. Each test starts
 * its own StoreServer in the store field, and tearDown stops it. clearHistory blanks the saved
 * history first because the preferences persist between tests, and awaitStarted waits for the
 * results screen because searches answer asynchronously.
 */
package com.example.appstore.appstore.activity;

import static com.example.appstore.appstore.StoreTestSupport.await;
import static com.example.appstore.appstore.StoreTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.example.appstore.appstore.R;
import com.example.appstore.appstore.StoreTestSupport;
import com.example.appstore.appstore.model.GlobalConstants;
import com.example.appstore.appstore.model.InstalledAppInfo;
import com.example.appstore.appstore.utils.SpUtils;
import com.example.appstore.appstore.view.MyFlowLayout;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import storeserver.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * Every test must assign this before its first request, because tearDown calls stop on it
     * without a null check.
     */
    private StoreServer store;

    @Before
    public void clearHistory() {
        // SpUtils keeps its preferences object across tests
        SpUtils.putString(context(), GlobalConstants.SearchHistory, null);
    }

    @After
    public void tearDown() {
        store.stop();
    }

    @Test
    public void searchIconOpensHotWordsAndATappedWordShowsItsApps() throws Exception {
        store = StoreTestSupport.startStore(null);
        KillerActivity main = Robolectric.buildActivity(KillerActivity.class).setup().get();
        // The main screen inflates its content after setup, so the icon is polled for before it is
        // clicked.
        await(() -> main.findViewById(R.id.iv_search) != null);
        main.findViewById(R.id.iv_search).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity2.class.getName(), open.getComponent().getClassName());

        SearchActivity2 a = Robolectric.buildActivity(SearchActivity2.class, open).setup().get();
        ScrollView hot = a.findViewById(R.id.sv_hot);
        // The hot words come from the server, and the scroll view gets its single flow-layout
        // child only once they have been laid out.
        await(() -> hot.getChildCount() == 1);
        MyFlowLayout chips = (MyFlowLayout) hot.getChildAt(0);
        List<String> words = new ArrayList<>();
        for (int i = 0; i < chips.getChildCount(); i++) {
            words.add(((TextView) chips.getChildAt(i)).getText().toString());
        }
        assertEquals(Arrays.asList("calculator", "pay", "receipt"), words);

        // Tapping the first chip searches its word, "calculator", and the results list's first row
        // must be the matching app.
        chips.getChildAt(0).performClick();
        Intent result = awaitStarted(a);
        assertEquals("calculator", result.getStringExtra("keyword"));
        SearchAppListActivity list = Robolectric.buildActivity(SearchAppListActivity.class, result).setup().get();
        ListView rows = list.findViewById(R.id.loadmore_listview);
        assertEquals("Calculator", ((InstalledAppInfo) rows.getAdapter().getItem(0)).appName);
    }

    @Test
    public void typedSearchOpensResultsOrToastsWhenNothingIsFound() throws Exception {
        store = StoreTestSupport.startStore(null);
        SearchActivity2 a = Robolectric.setupActivity(SearchActivity2.class);
        EditText input = a.findViewById(R.id.search_tag_input_edit);

        input.setText("nothing like it");
        // The keyboard's search action must behave like the search button. A query with no match
        // only shows a toast, starts no screen and is not added to history.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(() -> a.getString(R.string.no_app).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNull(SpUtils.getString(a, GlobalConstants.SearchHistory));

        // The padded input " receipt " arrives as the keyword "receipt", so the query is trimmed
        // before the search. The one matching app travels in the appList extra.
        input.setText(" receipt ");
        a.findViewById(R.id.tv_search).performClick();
        Intent result = awaitStarted(a);
        assertEquals("receipt", result.getStringExtra("keyword"));
        assertEquals(1, ((List<?>) result.getSerializableExtra("appList")).size());
    }

    @Test
    public void historyKeepsTenNewestFirstAndATappedRowSearchesItsOwnWord() throws Exception {
        store = StoreTestSupport.startStore(null);
        // Ten stored words fill the history. Searching "pay" puts it first and drops the oldest,
        // "w9", so the list stays at ten: pay, receipt, calculator, then w2 to w8.
        List<String> old = Arrays.asList("receipt", "calculator", "w2", "w3", "w4", "w5", "w6", "w7", "w8", "w9");
        SpUtils.putString(context(), GlobalConstants.SearchHistory, new Gson().toJson(old));
        SearchActivity2 a = Robolectric.setupActivity(SearchActivity2.class);
        ((EditText) a.findViewById(R.id.search_tag_input_edit)).setText("pay");
        a.findViewById(R.id.tv_search).performClick();
        awaitStarted(a);

        List<String> saved = new ArrayList<>(Arrays.asList("pay"));
        saved.addAll(old.subList(0, 9));
        assertEquals(new Gson().toJson(saved), SpUtils.getString(a, GlobalConstants.SearchHistory));
        ListView history = a.findViewById(R.id.lv_search_history);
        assertEquals(10, history.getAdapter().getCount());
        assertEquals("receipt", history.getAdapter().getItem(1));

        // Position 1 is "receipt", the newest entry before "pay". The tapped row's own word, not
        // the input's "pay", becomes the keyword.
        history.performItemClick(null, 1, 1);
        assertEquals("receipt", awaitStarted(a).getStringExtra("keyword"));
    }

    /** The next SearchAppListActivity started, passing over the permission requests of other screens. */
    private static Intent awaitStarted(SearchActivity2 a) {
        // Started intents queue on the activity's shadow. Peeking leaves the head of the queue in
        // place so it can be checked before anything is removed.
        ShadowActivity shadow = shadowOf(a);
        await(() -> {
            Intent next = shadow.peekNextStartedActivity();
            // An intent with no component is implicit, such as a permission request, so it is
            // discarded and the wait goes on with the next one.
            if (next != null && next.getComponent() == null) {
                shadow.getNextStartedActivity();
            }
            return next != null && next.getComponent() != null;
        });
        // The wait ended because the head of the queue is explicit, so this pops exactly that
        // intent.
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(SearchAppListActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
