package com.google.firebase.iid;

// Stand-in for Firebase instance id (com.google.firebase:firebase-iid): there is no Firebase
// project here, so no token is ever issued.

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return null;
    }
}
