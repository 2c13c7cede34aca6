package com.appsflyer.internal;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for the attribution SDK's helpers (as the code names them).
 */
public final class AFb1qSDK {

    private AFb1qSDK() {
    }

    /** True when the app id is set. */
    public static boolean getRevenue(String appId) {
        return appId != null && !appId.isEmpty();
    }

    /** The application of a context, or null. */
    public static Application f_(Context context) {
        Context app = context == null ? null : context.getApplicationContext();
        return app instanceof Application ? (Application) app : null;
    }
}
