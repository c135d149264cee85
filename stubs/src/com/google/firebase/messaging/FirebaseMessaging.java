package com.google.firebase.messaging;

/**
 * Stand-in for Firebase Cloud Messaging's client, which no registry serves: it keeps the
 * auto-init switch and registers with no server.
 */
public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private boolean autoInitEnabled;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
    }
}
