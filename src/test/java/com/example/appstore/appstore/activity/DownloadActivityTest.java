/*
 * Exercises the download manager screen, its package-list adapter and the second detail screen
 * against a local StoreServer and a fresh DownLoader. Tasks are made through the DownLoaderTest
 * helpers before any activity is built, so the screen finds them when it is created. Each test
 * then clicks buttons in the rows and checks which intents are started, what the DownLoader
 * singleton still holds and which files are left. setUp and tearDown pair the server's start and
 * stop with freshDownLoader and forgetDownLoader, so every test begins with its own downloader.
 */
package com.example.appstore.appstore.activity;

import static app.renvenix.Downloader.DownLoaderTest.download;
import static app.renvenix.Downloader.DownLoaderTest.file;
import static app.renvenix.Downloader.DownLoaderTest.pausedDownload;
import static app.renvenix.Downloader.DownLoaderTest.storeApp;
import static com.example.appstore.appstore.StoreTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.renvenix.Downloader.DownLoader;
import app.renvenix.Downloader.DownLoaderTest;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.example.appstore.appstore.R;
import com.example.appstore.appstore.StoreTestSupport;
import com.example.appstore.appstore.adapter.DownloadPackageAdapter;
import com.example.appstore.appstore.model.AppInfo;
import com.example.appstore.appstore.model.PackageInfo;
import com.example.appstore.appstore.view.HeadBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import storeserver.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {

    /**
     * Started in setUp and stopped in tearDown for every test, so it is never null in between.
     */
    private StoreServer server;

    @Before
    public void setUp() throws Exception {
        server = StoreTestSupport.startStore(null);
        DownLoaderTest.freshDownLoader();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        DownLoaderTest.forgetDownLoader();
    }

    private static String text(View row, int id) {
        // Reads the text of the TextView with the given id inside one list row.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsEveryTaskAndDeletesOneThroughTheDialog() throws Exception {
        AppInfo pay = storeApp(server, "com.example.quickpay", 21, "QuickPay");
        AppInfo calc = storeApp(server, "com.example.calc", 3, "Calculator");
        // The paused task's token is kept so the test can later check that the task is gone.
        int paused = pausedDownload(pay);
        int done = download(calc, false);
        // Waits for the finished state before the screen is built, so its row shows install and
        // full progress.
        await(() -> DownLoader.getInstance().singleDownloadStatus(done).state == DownLoader.TASK_END);

        DownloadActivity a = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        // Runs the posted work so the list holds its rows before they are counted.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup list = a.findViewById(R.id.downloadlst);
        assertEquals(2, list.getChildCount());
        // The rows come in the order the tasks were made here: the paused task first, the finished
        // one second.
        View payRow = list.getChildAt(0), calcRow = list.getChildAt(1);
        assertEquals("QuickPay", text(payRow, R.id.appname));
        // A paused task's button reads goon, and its progress stays below 100.
        assertEquals(a.getString(R.string.goon), text(payRow, R.id.install));
        assertTrue(((NumberProgressBar) payRow.findViewById(R.id.number_progress_bar)).getProgress() < 100);
        assertEquals("Calculator", text(calcRow, R.id.appname));
        assertEquals(a.getString(R.string.install), text(calcRow, R.id.install));
        assertEquals(100, ((NumberProgressBar) calcRow.findViewById(R.id.number_progress_bar)).getProgress());

        calcRow.findViewById(R.id.install).performClick();
        // Install on a finished task starts an ACTION_VIEW intent with the APK MIME type.
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // Close opens a confirm dialog; the task is removed only after confirm, and idling applies
        // the change to the list.
        payRow.findViewById(R.id.close).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The paused task has no status left, only the Calculator row remains, and the directory
        // holding Calculator's file has that file as its only entry.
        assertNull(DownLoader.getInstance().singleDownloadStatus(paused));
        assertEquals(1, list.getChildCount());
        assertEquals("Calculator", text(list.getChildAt(0), R.id.appname));
        assertTrue(file(calc).exists());
        assertEquals(1, file(calc).getParentFile().list().length);
    }

    @Test
    public void packageListCountsTheRowsOfTheDataItIsGiven() {
        // The adapter starts from an empty list, so the count of 2 comes from the data passed to
        // updateData alone.
        DownloadPackageAdapter adapter = new DownloadPackageAdapter(StoreTestSupport.context(), R.layout.packagelist, new ArrayList<>());
        adapter.updateData(Arrays.asList(new PackageInfo(), new PackageInfo()));
        assertEquals(2, adapter.getCount());
    }

    /** The head bar's menu opens the manager; a row opens the second detail screen for its app. */
    @Test
    public void detailScreenShowsAndContinuesAPausedTaskOnItsButton() throws Exception {
        AppInfo pay = storeApp(server, "com.example.quickpay", 21, "QuickPay");
        // The task is paused before any screen opens, so the manager lists it when it is created.
        int token = pausedDownload(pay);
        AppListActivity apps = Robolectric.buildActivity(AppListActivity.class).setup().get();
        HeadBar bar = apps.findViewById(R.id.headbar);
        // performIdentifierAction returns true only when the menu item was handled, which here
        // means the manager was opened.
        assertTrue(bar.mtoolbar.getMenu().performIdentifierAction(R.id.action_download, 0));
        // The intent that AppListActivity started is the one used to build the manager.
        DownloadActivity d = Robolectric.buildActivity(DownloadActivity.class, shadowOf(apps).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewGroup) d.findViewById(R.id.downloadlst)).getChildAt(0).performClick();

        // A row click starts the detail screen, and that intent is passed on to build it.
        AppDetailTwoActivity a = Robolectric.buildActivity(AppDetailTwoActivity.class, shadowOf(d).getNextStartedActivity()).setup().get();
        assertEquals("QuickPay", ((TextView) a.findViewById(R.id.appname)).getText().toString());
        TextView update = a.findViewById(R.id.update);
        assertEquals(a.getString(R.string.goon), update.getText().toString());

        // The button continues the same token. The file then has the full appSize, not just the
        // part left after the pause; the cast makes the assertion compare two longs.
        update.performClick();
        await(() -> DownLoader.getInstance().singleDownloadStatus(token).state == DownLoader.TASK_END);
        assertEquals((long) pay.appSize, file(pay).length());
    }
}
