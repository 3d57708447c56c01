package com.cylenex.autosync.firebase;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import tt.AppLog;

public class FirebaseIdService extends FirebaseInstanceIdService {
    /**
     * Firebase calls this when the instance ID token changes; the token is only logged, never
     * stored or sent.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // The token is a credential, so only whether one was received is logged.
        AppLog.info("Firebase refreshed token: {}", refreshedToken != null ? "(received)" : null);
    }
}
