package com.cylenex.syncapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cylenex.autosync.ads.AdPolicy;
import com.cylenex.autosync.ads.AppOpenManager;
import com.cylenex.autosync.app.BaseActivity;
import com.cylenex.autosync.app.BrandBase;
import com.cylenex.autosync.app.Events;
import com.cylenex.autosync.app.LicenseManager;
import com.cylenex.autosync.app.StatusFragment;
import com.cylenex.autosync.app.SyncLogFragment;
import com.cylenex.autosync.sync.SyncEngine;
import com.cylenex.autosync.sync.SyncEngineTest;
import com.cylenex.autosync.sync.SyncMethod;
import com.cylenex.autosync.sync.SyncPair;
import com.cylenex.autosync.sync.SyncState;
import com.cylenex.autosync.syncevent.SyncEventDb;
import com.cylenex.autosync.util.Utils;
import com.cylenex.drivesync.R;
import com.cylenex.sync.AppSettings;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import tt.RemoteAccount;
import tt.RemoteStorage;

/** The status, history and upgrade tabs (hosted in a test activity until the main screen lands), and the ads. */
@RunWith(RobolectricTestRunner.class)
public class StatusTabsTest {
    private static final long GB = 1024L * 1024 * 1024;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File local;

    /** A plain screen of the app that hosts one tab. */
    public static class HostActivity extends BaseActivity {
    }

    @Before
    public void setUp() throws Exception {
        local = tmp.newFolder("L");
        File cloud = tmp.newFolder("C");
        System.setProperty("autosync.cloud.root", cloud.getPath());
        TestBrand.install();
        write(new File(local, "a.txt"), "A");
        write(new File(local, "sub/c.txt"), "C");
        write(new File(cloud, "R/b.txt"), "B");
    }

    @After
    public void tearDown() {
        SyncActivityConfig.setTestPurchases();
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    /** The first issue's fixture: 2 uploads and 1 download. */
    private void syncFixture() throws Exception {
        SyncPair pair = SyncEngineTest.addPair(local, SyncMethod.TWO_WAY);
        new SyncEngine(pair, RemoteStorage.getInstance()).run(false);
    }

    private static HostActivity host(Fragment fragment) {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static RecyclerView list(Fragment fragment, int id) {
        RecyclerView list = fragment.requireView().findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void statusTabShowsLastSyncProgressAndNews() throws Exception {
        syncFixture();
        AppNews news = new AppNews();
        news.message = "Hello from the news";
        Field lastAppNews = AppNews.class.getDeclaredField("lastAppNews");
        lastAppNews.setAccessible(true);
        lastAppNews.set(null, news);
        Field lastCheck = AppNews.class.getDeclaredField("lastCheck");
        lastCheck.setAccessible(true);
        lastCheck.setLong(null, System.currentTimeMillis());

        RemoteAccount.getDefaultAccount().setAccountInfo(null, 0, 0);
        // a device with writable shared storage
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();

        StatusFragment fragment = new StatusFragment();
        HostActivity activity = host(fragment);
        View view = fragment.requireView();
        assertEquals("2" + activity.getString(R.string.message_files), text(view, R.id.syncstate_upload).split(" /")[0]);
        assertEquals(activity.getString(R.string.message_one_file), text(view, R.id.syncstate_download).split(" /")[0]);
        assertEquals(activity.getString(R.string.label_sync_status_completed), text(view, R.id.syncstate_lastresult));
        assertFalse(text(view, R.id.syncstate_starttime).isEmpty());
        assertTrue(text(view, R.id.syncstate_duration).endsWith("seconds"));
        assertEquals("Hello from the news", text(view, R.id.appNews));
        assertEquals(View.GONE, view.findViewById(R.id.adCard).getVisibility());

        // the account card gets the quota the background fetch of the account info finds
        RemoteAccount account = RemoteAccount.getDefaultAccount();
        for (int i = 0; i < 100 && account.getQuota() == 0; i++)
            Thread.sleep(50);
        ShadowLooper.idleMainLooper();
        assertEquals(Utils.formatSize(account.getQuota()), text(view, R.id.accountQuota));
        assertEquals(Utils.formatSize(account.getUsed()) + " (" + account.getUsed() * 100 / account.getQuota() + "%)",
                text(view, R.id.accountUsed));

        // during a sync the progress pane shows the state the engine publishes
        SyncState state = SyncState.getInstance();
        state.setStatusMessage("Uploading");
        state.percentDone = 45;
        state.publish();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, view.findViewById(R.id.syncstate_progress_pane).getVisibility());
        assertEquals("45%  ", text(view, R.id.syncstate_progress_message3));
        state.setStatusMessage(null);
    }

    @Test
    public void historyListsTransfersColouredAndPurges() throws Exception {
        syncFixture();
        SyncLogFragment fragment = new SyncLogFragment();
        HostActivity activity = host(fragment);
        RecyclerView list = list(fragment, R.id.syncLogRecyclerView);
        assertEquals(3 + 1, list.getAdapter().getItemCount()); // 3 transfers and the footer

        int uploads = 0;
        for (int i = 0; i < 3; i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            TextView type = row.findViewById(R.id.synclogType);
            if (type.getText().toString().equals(activity.getString(R.string.sync_history_type_uploaded))) {
                uploads++;
                // the light theme's success colour on its pane colour
                assertEquals(0xff2e7d32, type.getCurrentTextColor());
                assertEquals(0xffffffff, ((ColorDrawable) row.findViewById(R.id.syncLogItemPane).getBackground()).getColor());
            }
        }
        assertEquals(2, uploads);

        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.purgeSyncLog));
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void historyHidesFileExclusionsOnRequest() throws Exception {
        SyncPair pair = new SyncPair(RemoteAccount.getDefaultAccount());
        SyncEventDb.getInstance().addEvent(pair, 401, new File(local, "a.txt").getPath(), "/R/a.txt", 1, null);
        SyncEventDb.getInstance().addEvent(pair, 712, new File(local, "big.iso").getPath(), null, 5 * GB, null);
        SyncLogFragment fragment = new SyncLogFragment();
        host(fragment);
        RecyclerView list = list(fragment, R.id.syncLogRecyclerView);
        assertEquals(2 + 1, list.getAdapter().getItemCount());

        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.sync_log_hide_file_exclusions));
        assertTrue(AppSettings.getInstance().isHideFileExclusions());
        assertEquals(1 + 1, list.getAdapter().getItemCount());
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.sync_log_show_all_logs));
        assertEquals(2 + 1, list.getAdapter().getItemCount());
    }

    @Test
    public void tapOnUploadedFileOpensIt() throws Exception {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        SyncEventDb.getInstance().addEvent(new SyncPair(RemoteAccount.getDefaultAccount()), 401,
                new File(local, "a.txt").getPath(), "/R/a.txt", 1, null);
        SyncLogFragment fragment = new SyncLogFragment();
        HostActivity activity = host(fragment);
        list(fragment, R.id.syncLogRecyclerView).findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content", intent.getData().getScheme());
        assertEquals("text/plain", intent.getType());
    }

    @Test
    public void newerHistoryTabGetsItsAppInfoAndLists() throws Exception {
        syncFixture();
        com.cylenex.autosync.synclog.SyncLogFragment fragment = new com.cylenex.autosync.synclog.SyncLogFragment();
        host(fragment);
        assertEquals(3 + 1, list(fragment, R.id.syncLogRecyclerView).getAdapter().getItemCount());
    }

    @Test
    public void upgradeTabListsProductsAndStaysUnpaid() {
        UpgradeFragment fragment = new UpgradeFragment();
        HostActivity activity = host(fragment);
        RecyclerView list = list(fragment, R.id.upgradeItemRecyclerView);
        assertEquals(1 + 3 + 1, list.getAdapter().getItemCount()); // header, noads/pro/ultimate, footer
        View pro = list.findViewHolderForAdapterPosition(2).itemView;
        assertEquals(activity.getString(R.string.label_upgrade_pro), text(pro, R.id.itemTitle));
        assertEquals("4.99 EUR", text(pro, R.id.itemPrice));
        assertEquals("1.99 EUR", text(list.findViewHolderForAdapterPosition(1).itemView, R.id.itemPrice));

        pro.performClick();
        assertFalse(LicenseManager.getInstance().isLicensed());
        assertTrue(fragment.isAdded());
    }

    @Test
    public void appOpenAdIsNeverShown() {
        // a first sync long ago would make the app eligible, but the ad policy and the stand-in never fill
        AppSettings.getInstance().setFirstSyncTime(System.currentTimeMillis() - 10L * 24 * 3600 * 1000);
        AppOpenManager manager = new AppOpenManager((App) RuntimeEnvironment.getApplication());
        manager.onStart();
        manager.showAd();
        assertFalse(AdPolicy.getInstance().canLoadAds());
        assertEquals(0, RuntimeEnvironment.getApplication().getSharedPreferences("app_open_ads", 0)
                .getLong("last_show_timestamp", 0));
    }

    private int newsEvents;

    @Subscribe
    public void onAppNewsUpdated(Events.AppNewsUpdated event) {
        newsEvents++;
    }

    @Test
    public void appNewsIsFetchedFromTheBrandsAddress() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/news", exchange -> {
            byte[] body = "{\"versionCode\":1,\"message\":\"Hello\",\"messageClickable\":true}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/news";
        BrandBase.install(new TestBrand() {
            @Override public String getNewsUrl() { return url; }
        });
        Field lastCheck = AppNews.class.getDeclaredField("lastCheck");
        lastCheck.setAccessible(true);
        lastCheck.setLong(null, 0);
        EventBus.getDefault().register(this);
        try {
            AppNews.checkAppNews(RuntimeEnvironment.getApplication());
        } finally {
            EventBus.getDefault().unregister(this);
            server.stop(0);
        }
        assertEquals("Hello", AppNews.getAppNews().message);
        assertTrue(AppNews.getAppNews().messageClickable);
        assertEquals(1, newsEvents);
    }
}
