package com.cylenex.autosync.sync.remote;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cylenex.drivesync.R;

/**
 * Signs in to a cloud account for the connect screen, and reports the outcome to its callback.
 */
public abstract class RemoteAccountHandler {
    protected RemoteAccountCallback callback;

    public void setCallback(RemoteAccountCallback callback) {
        this.callback = callback;
    }

    public void showConnectButton(View button) {
        button.setEnabled(true);
        ((TextView) button).setText(R.string.label_connect);
    }

    public void showConnecting(View button) {
        button.setEnabled(false);
        ((TextView) button).setText(R.string.label_connecting);
    }

    public abstract void connect();

    /**
     * True when the result belonged to the sign-in.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public interface RemoteAccountCallback {
        void onLoginFailed();

        void onLoginSuccess();
    }
}
