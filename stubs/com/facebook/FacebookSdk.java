package com.facebook;

import android.content.Context;

/**
 * Stand-in for Facebook's SDK entry point.
 */
public final class FacebookSdk {
    private static Context context;

    private FacebookSdk() {
    }

    /** Initialises the SDK. */
    public static void sdkInitialize(Context applicationContext) {
        context = applicationContext;
    }

    public static boolean isInitialized() {
        return context != null;
    }
}
