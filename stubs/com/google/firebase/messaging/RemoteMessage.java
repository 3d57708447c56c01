package com.google.firebase.messaging;

// Stand-in for Firebase Cloud Messaging's message (com.google.firebase:firebase-messaging): only
// the data payload.

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = new HashMap<>(data);
    }

    public Map<String, String> getData() {
        return data;
    }
}
