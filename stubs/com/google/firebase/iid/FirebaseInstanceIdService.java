package com.google.firebase.iid;

// Stand-in for the (obsolete) Firebase instance-id service base (com.google.firebase:firebase-iid).

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
