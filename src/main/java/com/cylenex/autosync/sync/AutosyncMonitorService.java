/*
 * Long-lived service that hosts a ChangeMonitor and, unless AutoSyncPrefs uses job constraints,
 * battery and connectivity receivers. startMonitoring binds to this service or its Wi-Fi-name
 * subclass to reach the instance, starts it, puts it in the foreground and unbinds. stopMonitoring
 * stops both service classes. The static running and withWifiNameAccess flags are set in
 * onStartCommand and cleared in onDestroy, and startMonitoring compares them with the settings to
 * decide whether to keep, restart or start the service.
 */
package com.cylenex.autosync.sync;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.cylenex.autosync.app.AppInitializer;
import com.cylenex.autosync.app.NotificationHelper;
import com.cylenex.sync.AppSettings;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import tt.AppGlobals;
import tt.AppLog;
import tt.ServiceUtils;

/*
 * Runs in the foreground on Android 8.0+; on older versions only while autosync, instant upload
 * and foreground file monitoring are enabled.
 */
public class AutosyncMonitorService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Static so the static start and stop methods can see the state of whichever instance is
     * alive; it is true from onStartCommand until onDestroy.
     */
    private static AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Records which service class is running: the base onStartCommand clears it and the subclass
     * sets it afterwards.
     */
    protected static AtomicBoolean withWifiNameAccess = new AtomicBoolean(false);

    private String className = this.getClass().getSimpleName();

    private ChangeMonitor monitor;
    private BroadcastReceiver batteryReceiver;
    private BroadcastReceiver connectivityReceiver;

    /**
     * Binder returned by onBind; it keeps a weak reference to the service and the bind intent, so
     * startMonitoring's connection can call launchService on the instance with that intent.
     */
    public static class LocalBinder extends Binder {
	    private WeakReference<AutosyncMonitorService> serviceRef;
	    private Intent intent;

	    void attach(AutosyncMonitorService service, Intent intent) {
		    serviceRef = new WeakReference<>(service);
		    this.intent = intent;
	    }

	    Intent getIntent() {
		    return intent;
	    }

	    public AutosyncMonitorService getService() {
		    return serviceRef == null ? null : serviceRef.get();
	    }
    }

    private final LocalBinder binder = new LocalBinder();

	private void launchService(Intent intent) {
        AppLog.verbose("{}.launchService: intent={}", className, intent);

        // When the start call reports failure, the service is not moved to the foreground.
        if (!ServiceUtils.startServiceSafely(this, intent))
            return;

	    AppSettings settings = AppSettings.getInstance();
	    // Example: on Android 7 with autosync and instant upload on but foreground monitoring off,
	    // the service starts without a notification; on 8.0 and later it always goes foreground.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || (settings.isAutosyncEnabled() && settings.isInstantUploadEnabled() && settings.isLocalFsMonitorForeground())) {
		    startForeground(200, NotificationHelper.createMonitorNotification());
	    }
    }

    static void startMonitoring() {
	    AppLog.verbose("AutosyncMonitorService.startMonitoring");

	    AppSettings settings = AppSettings.getInstance();
	    // Example: if the service runs without Wi-Fi name access while the settings now need it,
	    // the flags differ, so the old service is stopped and the subclass is started below.
	    if (running.get()) {
		    boolean runningAndUsesWifiNameAccess = withWifiNameAccess.get();
		    if (settings.needsWifiNameAccess() == runningAndUsesWifiNameAccess)
			    return; // good -- service is already running
		    else
			    stopMonitoring(); // restart service with proper version
	    }

	    try {
		    final Context context = AppGlobals.getContext();
		    Class serviceClass;
		    if (settings.needsWifiNameAccess()) {
		    	serviceClass = AutosyncMonitorServiceWithWifiNameAccess.class;
		    } else {
			    serviceClass = AutosyncMonitorService.class;
		    }
		    Intent i = new Intent(context, serviceClass);
		    // The connection unbinds itself after its first callback, even when the binder is not
		    // a LocalBinder or the instance is gone; a service that launchService has started
		    // keeps running after the unbind.
		    context.bindService(i, new ServiceConnection() {
			    @Override
			    public void onServiceConnected(ComponentName name, IBinder service) {
				    if (service instanceof LocalBinder) {
					    LocalBinder binder = (LocalBinder) service;
					    AutosyncMonitorService serviceInstance = binder.getService();
					    if (serviceInstance != null) {
						    launchFromBinder(serviceInstance, binder.getIntent());
					    }
				    }
				    context.unbindService(this);
			    }

			    @Override
			    public void onServiceDisconnected(ComponentName name) {}
		    }, BIND_AUTO_CREATE);
	    } catch (Exception e) {
		    AppLog.error("Unexpected exception while starting AutosyncMonitorService", e);
	    }
    }
    static void stopMonitoring() {
	    AppLog.verbose("AutosyncMonitorService.stopMonitoring");

	    // Both classes are stopped because either one may be the running one; the running flag is
	    // cleared by onDestroy, not here.
	    if (!running.get())
	        return;
	    try {
		    final Context context = AppGlobals.getContext();
		    Intent i = new Intent(context, AutosyncMonitorService.class);
		    context.stopService(i);
		    i = new Intent(context, AutosyncMonitorServiceWithWifiNameAccess.class);
		    context.stopService(i);
	    } catch (Exception e) {
	        AppLog.error("Unexpected exception while stopping AutosyncMonitorService", e);
	    }
    }

    @Override
    public IBinder onBind(Intent intent) {
        AppLog.verbose("{}.onBind", className);
	    binder.attach(this, intent);
	    return binder;
    }

    @Override
    public void onCreate() {
        AppLog.verbose("{}.onCreate", className);
        AppInitializer.initialize(this);
        super.onCreate();

        // Receivers are registered only when job constraints are not used, and onDestroy
        // unregisters only those that were created, hence its null checks.
        if (!AutoSyncPrefs.usesJobConstraints()) {
	        batteryReceiver = new BatteryStateReceiver();
            registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            connectivityReceiver = new ConnectivityChangeReceiver();
            registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        monitor = new ChangeMonitor();
        monitor.start();
	    PreferenceManager.getDefaultSharedPreferences(AppGlobals.getContext()).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        AppLog.verbose("{}.onDestroy", className);
	    PreferenceManager.getDefaultSharedPreferences(AppGlobals.getContext()).unregisterOnSharedPreferenceChangeListener(this);

        if (batteryReceiver != null)
	        unregisterReceiver(batteryReceiver);
	    if (connectivityReceiver != null)
	        unregisterReceiver(connectivityReceiver);

        monitor.stop();

	    running.set(false);
	    withWifiNameAccess.set(false);

	    super.onDestroy();
    }


/**
 * Before Android 8.0 the foreground state follows the three settings live: turning any of them off
 * removes the notification, and turning all of them on restores it.
 */
@Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
	        return; // always in the foreground on Android 8.0+

		if ("PREF_AUTOSYNC_ENABLED".equals(key) || "PREF_AUTOSYNC_INSTANT_UPLOAD_ENABLED".equals(key) || "PREF_LOCAL_FS_MONITOR_FOREGROUND".equals(key)) {
			AppSettings settings = AppSettings.getInstance();
			if (settings.isAutosyncEnabled() && settings.isInstantUploadEnabled() && settings.isLocalFsMonitorForeground()) {
				startForeground(200, NotificationHelper.createMonitorNotification());
			} else {
				stopForeground(true);
			}
		}
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.verbose("{}.onStartCommand", className);

	    // Returning START_STICKY asks the system to recreate the service after it is killed.
	    running.set(true);
	    withWifiNameAccess.set(false);
		return START_STICKY;
    }

	static void launchFromBinder(AutosyncMonitorService service, Intent intent) {
		service.launchService(intent);
	}

	public static boolean isRunning() {
        return running.get();
	}
}
