/*
 * Checks the main screen's status, history and upgrade tabs, and also the app-open ad and the app
 * news. setUp writes a.txt and sub/c.txt only locally and R/b.txt only in the cloud, so running
 * syncFixture gives two uploads and one download for the history. tab builds a new main screen for
 * each call and switches to the page asked for, and list lays out a RecyclerView so its rows
 * exist. The news test points the app's HTTPS request at a local TLS server, going through a
 * one-connection tunnelling proxy and a certificate generated on the spot.
 */
package com.cylenex.syncapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.cylenex.autosync.ads.AdPolicy;
import com.cylenex.autosync.app.BrandBase;
import com.cylenex.autosync.app.LicenseManager;
import com.cylenex.autosync.sync.SyncEngine;
import com.cylenex.autosync.sync.SyncPair;
import com.cylenex.autosync.sync.SyncState;
import com.cylenex.autosync.syncevent.SyncEventDb;
import com.cylenex.autosync.util.Utils;
import com.cylenex.drivesync.R;
import com.cylenex.sync.AppSettings;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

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

import tt.RemoteAccount;
import tt.RemoteStorage;

/** The status, history and upgrade tabs of the main screen, the app news and the app-open ad. */
@RunWith(RobolectricTestRunner.class)
public class StatusTabsTest {
    /**
     * 1024³ = 1,073,741,824 bytes, so 5 * GB is 5,368,709,120.
     */
    private static final long GB = 1024L * 1024 * 1024;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File local;

    @Before
    public void setUp() throws Exception {
        local = tmp.newFolder("L");
        File cloud = tmp.newFolder("C");
        System.setProperty("autosync.cloud.root", cloud.getPath());
        SyncActivityConfig.setTestPurchases();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainScreenTest.ready(local);
        // Two local-only files and one cloud-only file give the fixture its two uploads and one
        // download.
        write(new File(local, "a.txt"), "A");
        write(new File(local, "sub/c.txt"), "C");
        write(new File(cloud, "R/b.txt"), "B");
        // a device with writable shared storage
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
    }

    /**
     * Creates missing parent folders first, which sub/c.txt needs.
     */
    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    /** The first issue's fixture: 2 uploads and 1 download. */
    private static void syncFixture() throws Exception {
        // Syncs the first pair with the shared remote storage.
        new SyncEngine(SyncPair.getSyncPairs().get(0), RemoteStorage.getInstance()).run(false);
    }

    /** The main screen showing the tab at the index: status 0, history 1, synced folders 2, upgrade 3. */
    private static Fragment tab(int index) {
        // A new main screen is built on each call; idling lets the pager create the page before
        // the adapter's fragment for the index is returned.
        ViewPager pager = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.view_pager);
        pager.setCurrentItem(index);
        ShadowLooper.idleMainLooper();
        return ((MainPagerAdapter) pager.getAdapter()).getItem(index);
    }

    private static RecyclerView list(Fragment fragment, int id) {
        // An exact 1080×4000 measure and layout make the RecyclerView bind its rows; without it,
        // findViewHolderForAdapterPosition finds no holder.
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
    public void statusTabShowsLastSyncAccountAndProgress() throws Exception {
        syncFixture();
        RemoteAccount account = RemoteAccount.getDefaultAccount();
        // Sets the quota to 0, so the wait below can only end once the background fetch fills it
        // in.
        account.setAccountInfo(null, 0, 0);
        Fragment status = tab(0);
        View view = status.requireView();
        assertEquals(status.getString(R.string.label_sync_status_completed), text(view, R.id.syncstate_lastresult));
        assertFalse(text(view, R.id.syncstate_starttime).isEmpty());
        assertTrue(text(view, R.id.syncstate_duration).endsWith("seconds"));
        assertEquals(View.GONE, view.findViewById(R.id.adCard).getVisibility());

        // the account card gets the quota the background fetch of the account info finds
        MainScreenTest.await(() -> account.getQuota() > 0);
        assertEquals(Utils.formatSize(account.getQuota()), text(view, R.id.accountQuota));
        // The percentage uses integer arithmetic with the multiplication done first: 3 GB used of
        // a 15 GB quota gives 300 / 15 = 20, shown as "(20%)".
        assertEquals(Utils.formatSize(account.getUsed()) + " (" + account.getUsed() * 100 / account.getQuota() + "%)",
                text(view, R.id.accountUsed));
        // Free space is quota minus used; only the start is compared, because more text follows
        // it.
        assertTrue(text(view, R.id.accountFree).startsWith(Utils.formatSize(account.getQuota() - account.getUsed())));

        // during a sync the progress pane shows the state the engine publishes
        SyncState state = SyncState.getInstance();
        state.setStatusMessage("Uploading");
        state.percentDone = 45;
        // Publishing hands the state to the screen, and idling delivers it.
        state.publish();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, view.findViewById(R.id.syncstate_progress_pane).getVisibility());
        // The expected text has exactly two trailing spaces.
        assertEquals("45%  ", text(view, R.id.syncstate_progress_message3));
        // The singleton's status message is cleared again so that later tests don't see it.
        state.setStatusMessage(null);
    }

    @Test
    public void historyListsTransfersColouredAndPurges() throws Exception {
        syncFixture();
        Fragment history = tab(1);
        RecyclerView list = list(history, R.id.syncLogRecyclerView);
        assertEquals(3 + 1, list.getAdapter().getItemCount()); // 3 transfers and the footer

        int uploads = 0;
        // Rows 0 to 2 are the transfers; the footer comes after them.
        for (int i = 0; i < 3; i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            TextView type = row.findViewById(R.id.synclogType);
            if (type.getText().toString().equals(history.getString(R.string.sync_history_type_uploaded))) {
                uploads++;
                // the light theme's success colour on its pane colour
                assertEquals(0xff2e7d32, type.getCurrentTextColor());
                assertEquals(0xffffffff, ((ColorDrawable) row.findViewById(R.id.syncLogItemPane).getBackground()).getColor());
            }
        }
        assertEquals(2, uploads);

        // Purging leaves only the footer.
        history.onOptionsItemSelected(new RoboMenuItem(R.id.purgeSyncLog));
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void historyHidesFileExclusionsOnRequest() throws Exception {
        SyncPair pair = SyncPair.getSyncPairs().get(0);
        // One event has a cloud path and a 1-byte size, the other has no cloud path and a 5 GB
        // size; hiding exclusions drops one of them.
        SyncEventDb.getInstance().addEvent(pair, 401, new File(local, "a.txt").getPath(), "/R/a.txt", 1, null);
        SyncEventDb.getInstance().addEvent(pair, 712, new File(local, "big.iso").getPath(), null, 5 * GB, null);
        Fragment history = tab(1);
        RecyclerView list = list(history, R.id.syncLogRecyclerView);
        assertEquals(2 + 1, list.getAdapter().getItemCount());

        history.onOptionsItemSelected(new RoboMenuItem(R.id.sync_log_hide_file_exclusions));
        assertTrue(AppSettings.getInstance().isHideFileExclusions());
        assertEquals(1 + 1, list.getAdapter().getItemCount());
        history.onOptionsItemSelected(new RoboMenuItem(R.id.sync_log_show_all_logs));
        assertEquals(2 + 1, list.getAdapter().getItemCount());
    }

    @Test
    public void tapOnUploadedFileOpensIt() throws Exception {
        // Registering txt as text/plain lets the opened file's intent carry a type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        SyncEventDb.getInstance().addEvent(SyncPair.getSyncPairs().get(0), 401,
                new File(local, "a.txt").getPath(), "/R/a.txt", 1, null);
        Fragment history = tab(1);
        list(history, R.id.syncLogRecyclerView).findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent intent = shadowOf(history.requireActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The file is handed on through a content URI, not a file path.
        assertEquals("content", intent.getData().getScheme());
        assertEquals("text/plain", intent.getType());
    }

    @Test
    public void upgradeTabListsProductsAndStaysUnpaid() {
        Fragment upgrade = tab(3);
        RecyclerView list = list(upgrade, R.id.upgradeItemRecyclerView);
        assertEquals(1 + 3 + 1, list.getAdapter().getItemCount()); // header, noads/pro/ultimate, footer
        // Row 2 is pro, and row 1, the no-ads product, costs 1.99.
        View pro = list.findViewHolderForAdapterPosition(2).itemView;
        assertEquals(upgrade.getString(R.string.label_upgrade_pro), text(pro, R.id.itemTitle));
        assertEquals("4.99 EUR", text(pro, R.id.itemPrice));
        assertEquals("1.99 EUR", text(list.findViewHolderForAdapterPosition(1).itemView, R.id.itemPrice));

        // With test purchases, tapping pro grants no licence and leaves the tab attached.
        pro.performClick();
        assertFalse(LicenseManager.getInstance().isLicensed());
        assertTrue(upgrade.isAdded());
    }

    @Test
    public void appOpenAdIsNeverShown() {
        // due but for the ad policy: a first sync long ago, one second between ads
        AppSettings.getInstance().setFirstSyncTime(System.currentTimeMillis() - 10L * 24 * 3600 * 1000);
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("app_open_ads", 0).edit().putLong("seconds_between_ads", 1).apply();
        // the process start the App's AppOpenManager observes
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The ad policy refuses, and the show timestamp stays at its default of 0.
        assertFalse(AdPolicy.getInstance().canLoadAds());
        assertEquals(0, app.getSharedPreferences("app_open_ads", 0).getLong("last_show_timestamp", 0));
    }

    @Test
    public void appNewsIsFetchedFromTheBrandsAddressAndShown() throws Exception {
        // the brand's https address is reached through a proxy on this machine that tunnels to a local
        // server holding a certificate for the brand's host
        String host = new URL(BrandBase.get().getNewsUrl()).getHost();
        File keys = new File(tmp.getRoot(), "news.p12");
        // Generates an RSA key with a certificate whose name and SAN are the news host; waitFor
        // makes sure the keystore file exists before it is loaded.
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keys.getPath(),
                "-storepass", "secret", "-keyalg", "RSA", "-dname", "CN=" + host, "-ext", "SAN=dns:" + host)
                .start().waitFor();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(keys), "secret".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // The server presents the generated key; null trust managers and randomness leave the
        // defaults in place.
        tls.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 picks a free port on loopback, and the proxy later reads it back from getAddress.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/appnews/", exchange -> {
            // Any path under /appnews/ gets the same fixed news JSON.
            byte[] body = "{\"versionCode\":1,\"message\":\"Hello\",\"messageClickable\":true}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The proxy listens on a free loopback port with a backlog of 1 and serves one connection.
        ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket client = proxy.accept(); Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
                InputStream in = client.getInputStream();
                // end counts how many of the four terminator bytes have matched in a row, going
                // back to 0 on any other byte.
                for (int end = 0; end < 4; ) // the CONNECT request ends with an empty line
                    end = in.read() == "\r\n\r\n".charAt(end) ? end + 1 : 0;
                // Once the 200 reply is sent, bytes flow through untouched, so the TLS handshake
                // happens between the app and the local server.
                client.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
                // This thread copies server-to-client while the outer thread copies
                // client-to-server.
                new Thread(() -> {
                    try {
                        target.getInputStream().transferTo(client.getOutputStream());
                    } catch (Exception ignored) {
                    }
                }).start();
                in.transferTo(target.getOutputStream());
            } catch (Exception ignored) {
            }
        }).start();
        // JVM-wide settings that send HTTPS through the proxy and trust the generated certificate;
        // they are removed again in finally.
        String[] properties = {"https.proxyHost", "127.0.0.1", "https.proxyPort", String.valueOf(proxy.getLocalPort()),
                "javax.net.ssl.trustStore", keys.getPath(), "javax.net.ssl.trustStorePassword", "secret"};
        for (int i = 0; i < properties.length; i += 2)
            System.setProperty(properties[i], properties[i + 1]);
        // Resets AppNews's static lastCheck to 0 before the screen opens, so that no earlier check
        // time carries over into this test.
        Field lastCheck = AppNews.class.getDeclaredField("lastCheck");
        lastCheck.setAccessible(true);
        lastCheck.setLong(null, 0);
        try {
            // the free version's main screen fetches the news; the status tab shows them
            Fragment status = tab(0);
            MainScreenTest.await(() -> "Hello".equals(text(status.requireView(), R.id.appNews)));
        } finally {
            // Clears the properties and stops the server and the proxy even when the wait fails,
            // so other tests are not affected.
            for (int i = 0; i < properties.length; i += 2)
                System.clearProperty(properties[i]);
            server.stop(0);
            proxy.close();
        }
    }
}
