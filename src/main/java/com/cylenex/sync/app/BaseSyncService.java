package com.cylenex.sync.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.cylenex.autosync.R;
import com.cylenex.autosync.app.AccountEvents;
import com.cylenex.autosync.app.NotificationHelper;
import com.cylenex.autosync.sync.SyncEngine;
import com.cylenex.autosync.sync.SyncMode;
import com.cylenex.autosync.sync.SyncPair;
import com.cylenex.autosync.sync.SyncScheduler;
import com.cylenex.autosync.sync.SyncState;
import com.cylenex.autosync.sync.remote.UserCancelException;
import com.cylenex.sync.SyncRequest;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import tt.AppGlobals;
import tt.AppLog;
import tt.RemoteAccount;
import tt.ServiceUtils;

/**
 * The sync service: each start carries one SyncRequest, and the requests run one after another on
 * a worker thread, each running the sync engine over the enabled pairs it is for. The app's
 * service class (com.cylenex.syncapp.SyncService, set by App through setServiceClass) adds the
 * account checks; until then this class is the registered service.
 */
public class BaseSyncService extends Service {
    private static final String EXTRA_SYNC_MODE = "syncMode";
    private static final String EXTRA_PAIR_ID = "pairId";
    private static final int NOTIFICATION_ID = 201;

    private static Class<? extends BaseSyncService> serviceClass = BaseSyncService.class;
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final AtomicInteger queued = new AtomicInteger();

    public static void setServiceClass(Class<? extends BaseSyncService> cls) {
        serviceClass = cls;
    }

    public static void startSync(SyncMode mode) {
        startSync(AppGlobals.getContext(), mode);
    }

    public static void startSync(Context context, SyncMode mode) {
        startService(context, new SyncRequest(mode, -1));
    }

    public static void requestSync(Context context, SyncMode mode) {
        startService(context, new SyncRequest(mode, -1));
    }

    public static void requestSync(SyncMode mode, int pairId) {
        startService(AppGlobals.getContext(), new SyncRequest(mode, pairId));
    }

    private static void startService(Context context, SyncRequest request) {
        AppLog.debug("BaseSyncService: request {} for pair {}", request.getMode(), request.getPairId());
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(EXTRA_SYNC_MODE, request.getMode().name());
        intent.putExtra(EXTRA_PAIR_ID, request.getPairId());
        ServiceUtils.startServiceSafely(context, intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // started with startForegroundService, so it must go to the foreground at once
        startForeground(NOTIFICATION_ID, NotificationHelper.createBuilder(this)
                .setContentText(getString(R.string.notification_syncing)).setOngoing(true).build());

        final SyncRequest request = intent == null ? null : new SyncRequest(
                SyncMode.valueOf(intent.getStringExtra(EXTRA_SYNC_MODE)), intent.getIntExtra(EXTRA_PAIR_ID, -1));
        if (request == null || !canRunSync(request)) {
            // a start that the sync button marked and that never runs is cleared, as Cancel does
            SyncState syncState = SyncState.getInstance();
            if (!syncState.isSyncRunning() && syncState.endTime == 0) {
                syncState.startTime = 0;
                syncState.publish();
            }
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        SyncState.getInstance().setSyncPending(queued.incrementAndGet() > 0);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                SyncState.getInstance().setSyncPending(queued.decrementAndGet() > 0);
                runSync(request);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // stops only when no later start is waiting
                        stopSelf(startId);
                    }
                });
            }
        });
        return START_NOT_STICKY;
    }

    /**
     * A sync needs a connected network; subclasses add their account checks.
     */
    protected boolean canRunSync(SyncRequest sync) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            AppLog.warn("BaseSyncService: no network, {} skipped", sync.getMode());
            return false;
        }
        return true;
    }

    /**
     * The cloud refused the app's access; the account is logged out.
     */
    protected void onAuthRevoked() {
        AppLog.error("BaseSyncService: access to the cloud account was revoked");
        EventBus.getDefault().post(new AccountEvents.AccountLogoutEvent());
    }

    protected void showNotification(int id, String text, Class<?> activity) {
        Intent intent = new Intent(this, activity);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(this, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(id, NotificationHelper.createBuilder(this).setContentText(text)
                .setContentIntent(pi).setAutoCancel(true).build());
    }

    /**
     * The pairs a request is for: the pair it names if enabled, else every enabled pair; autosync and
     * instant upload leave out the pairs whose autosync is off, instant upload also the pairs that
     * do not upload.
     */
    private static List<SyncPair> pairsFor(SyncRequest request) {
        List<SyncPair> pairs = new ArrayList<>();
        for (SyncPair pair : SyncPair.getSyncPairs()) {
            if (pair.getId() == request.getPairId()) {
                if (pair.isEnabled())
                    pairs.add(pair);
                return pairs;
            }
        }
        for (SyncPair pair : SyncPair.getSyncPairs()) {
            if (!pair.isEnabled())
                continue;
            if (request.getMode() != SyncMode.MANUAL_SYNC && !pair.getAutosyncEnabled())
                continue;
            if (request.getMode() == SyncMode.INSTANT_UPLOAD_SYNC && !pair.getSyncMethod().canUpload())
                continue;
            pairs.add(pair);
        }
        return pairs;
    }

    private void runSync(SyncRequest request) {
        List<SyncPair> pairs = pairsFor(request);
        AppLog.info("BaseSyncService: {} of {} pair(s)", request.getMode(), pairs.size());
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean metered = cm.isActiveNetworkMetered();
        // one run over all pairs: the counts add up and the run has one result
        SyncState syncState = SyncState.getInstance();
        syncState.syncStarted();
        for (SyncPair pair : pairs) {
            // a stop request ends the whole run
            if (syncState.isSyncStopping()) {
                syncState.setLastResult(2);
                break;
            }
            RemoteAccount account = pair.findRemoteAccount();
            if (account == null)
                continue;
            try {
                new SyncEngine(pair, account.getConnection()).run(metered);
            } catch (Exception e) {
                AppLog.error("BaseSyncService: sync of {} failed", pair.getLocalFolder(), e);
                // a cloud or network failure is tried again later
                if (e instanceof IOException && !(e instanceof UserCancelException))
                    SyncScheduler.scheduleRetry();
            }
        }
        syncState.syncStopped();
        SyncScheduler.reschedule();
        EventBus.getDefault().post(new SyncState.SyncStartStopEvent());
        syncState.publish();
    }
}
