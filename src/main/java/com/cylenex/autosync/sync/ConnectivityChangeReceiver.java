/*
 * Reacts to system connectivity-change broadcasts by re-running the power and sync checks in
 * PowerSourceMonitor. When debug logging is on, it first logs the broadcast extras and the active
 * network's type, subtype, roaming flag and state; otherwise that logging is skipped. Other
 * broadcast actions do nothing beyond app initialization.
 */
package com.cylenex.autosync.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cylenex.autosync.app.AppInitializer;

import tt.AppLog;

public class ConnectivityChangeReceiver extends BroadcastReceiver {
    public ConnectivityChangeReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Initialization comes first because a receiver can run in a process started only for this
        // broadcast, and the later calls read AppSettings.
        AppInitializer.initialize(context);

        String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            if (AppLog.isDebugEnabled()) {

                // print network info for checking connectivity state

                String reason = intent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO);
                String extra = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
                boolean noConnectivity =
                        intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
                AppLog.debug("Network changed: extraInfo={}; reason={}; noConnectivity={}, isFailover={}", reason, extra, noConnectivity, isFailover);

                ConnectivityManager conMgr =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // getActiveNetworkInfo returns null when no network is active, which is logged as
                // "none" below.
                NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
                if (netInfo != null) {
                    NetworkInfo.State state = netInfo.getState();
                    String strState;
                    // Maps the state enum to a readable word; any other value, such as UNKNOWN, is
                    // logged as "Unknown".
                    switch (state) {
                        case CONNECTED:
                            strState = "Connected";
                            break;
                        case CONNECTING:
                            strState = "Connecting";
                            break;
                        case DISCONNECTED:
                            strState = "Disconnected";
                            break;
                        case DISCONNECTING:
                            strState = "Disconnecting";
                            break;
                        case SUSPENDED:
                            strState = "Suspended";
                            break;
                        default:
                            strState = "Unknown";
                    }

                    AppLog.info("Active network: type={}({}), subType={}({}), isRoaming={}, state={}",
                            netInfo.getTypeName(), netInfo.getType(), netInfo.getSubtypeName(), netInfo.getSubtype(),
                            netInfo.isRoaming(), strState);
                } else {
                    AppLog.debug("Active network: none");
                }
            }
            // Passing a null intent makes PowerSourceMonitor read the sticky battery broadcast
            // itself. A network change therefore also refreshes the battery state, ensures file
            // monitoring and triggers a sync when autosync is on. This runs whether or not debug
            // logging is enabled.
            PowerSourceMonitor.onBatteryEvent(context, null);
        }
    }
}
