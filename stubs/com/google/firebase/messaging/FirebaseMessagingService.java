package com.google.firebase.messaging;

// Stand-in for Firebase Cloud Messaging's service base (com.google.firebase:firebase-messaging).
// No push server exists here: messages and tokens reach the service only by direct calls.

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
