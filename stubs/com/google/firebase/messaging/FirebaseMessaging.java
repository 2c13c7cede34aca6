package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Firebase Cloud Messaging: with no Firebase project the token can't be had, and the
 * request fails.
 */
public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Task.forException(new IllegalStateException("Firebase is not configured"));
    }
}
