/*
 * Receives connectivity broadcasts and, when debug logging is on, logs the intent's extras along
 * with the active network's type, subtype, roaming flag and state. Whether or not that logging
 * runs, every broadcast then calls PowerSourceMonitor.handleBatteryChange with the context and a
 * null intent. A private helper turns the network state into a readable label before it is traced.
 */
package com.cylenex.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import tt.AppLog;

public class NetworkStateMonitor extends BroadcastReceiver {

    /**
     * Maps a NetworkInfo.State to a fixed label; any constant not listed, such as UNKNOWN, falls
     * to "Unknown".
     */
    private String describeState(NetworkInfo.State state) {
        String s;

        switch(state) {
            case CONNECTED:
                s = "Connected";
                break;
            case CONNECTING:
                s = "Connecting";
                break;
            case DISCONNECTING:
                s = "Disconnecting";
                break;
            case DISCONNECTED:
                s = "Disconnected";
                break;
            case SUSPENDED:
                s = "Suspended";
                break;
            default:
                s = "Unknown";
        }

        return s;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // All extra reading and the system service lookup happen only inside this guard, so with
        // debug off the receiver goes straight to the re-evaluation call.
        if (AppLog.isDebugEnabled()) {
            final String extraInfo = intent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO);
            final String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
            // Missing boolean extras default to false here and on the next line.
            final boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            final boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);

            AppLog.debug("Network changed: extraInfo={}; reason={}; noConnectivity={}, isFailover={}",
                    extraInfo, reason, noConnectivity, isFailover);

            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when no network is active, so this check keeps the
            // trace call from dereferencing it.
            if (ni != null) {
                String state = describeState(ni.getState());
                AppLog.trace("Active network: type={}({}), subType={}({}), isRoaming={}, state={}",
                        ni.getTypeName(), ni.getType(), ni.getSubtypeName(), ni.getSubtype(), ni.isRoaming(), state);
            }
            else {
                AppLog.debug("Active network: none");
            }
        }

        // Connectivity changed, so re-evaluate the sync conditions
        PowerSourceMonitor.handleBatteryChange(context, null);
    }
}
