package com.facebook.appevents;

import android.app.Application;

/**
 * Stand-in for Facebook's app events logger: records that it was activated.
 */
public final class AppEventsLogger {
    private static Application application;

    private AppEventsLogger() {
    }

    /** Activates app events for the application. */
    public static void activateApp(Application app) {
        application = app;
    }

    public static boolean isActivated() {
        return application != null;
    }
}
