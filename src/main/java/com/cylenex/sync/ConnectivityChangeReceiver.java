/*
 * On each connectivity change broadcast, it logs the intent extras and the active network when
 * logging is on. It then reruns the battery handling in PowerSourceMonitor with no intent, so
 * power state and sync scheduling are refreshed on network changes. Nothing happens until AppState
 * reports ready.
 */
package com.cylenex.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import tt.AppLog;

import com.cylenex.util.AppState;

public class ConnectivityChangeReceiver extends BroadcastReceiver {
    /**
     * Maps a network state to a log label. Any state not listed falls out of the switch to
     * "Unknown".
     */
    private String describeState(final NetworkInfo.State state) {
        switch (state) {
            case CONNECTED:
                return "Connected";
            case CONNECTING:
                return "Connecting";
            case DISCONNECTED:
                return "Disconnected";
            case DISCONNECTING:
                return "Disconnecting";
            case SUSPENDED:
                return "Suspended";
        }

        return "Unknown";
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppState.isReady()) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                // All extras and the active network are read only for logging, so this whole block
                // is skipped when logging is off.
                if (AppLog.isLoggingEnabled()) {
                    final String extraInfo = intent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO);
                    final String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
                    final boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
                    final boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

                    AppLog.info("Network changed: extraInfo={}; reason={}; noConnectivity={}, isFailover={}", extraInfo, reason, noConnectivity, isFailover);

                    final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    // getActiveNetworkInfo returns null when no network is active, which is logged
                    // as none.
                    final NetworkInfo network = cm.getActiveNetworkInfo();
                    if (network != null) {
                        final String state = describeState(network.getState());

                        AppLog.debug("Active network: type={}({}), subType={}({}), isRoaming={}, state={}",
                            network.getTypeName(), network.getType(),
                            network.getSubtypeName(), network.getSubtype(),
                            network.isRoaming(), state
                        );
                    } else {
                        AppLog.info("Active network: none");
                    }
                }

                // Passing null makes PowerSourceMonitor fetch the current battery state itself.
                // That call still does nothing unless autosync is enabled.
                PowerSourceMonitor.handleBatteryChange(context, null);
            }
        }
    }
}
