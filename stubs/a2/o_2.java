package a2;

import android.app.Application;

/**
 * Stand-in for Facebook's app events logger (as the code names it): records that it was activated.
 */
public final class o_2 {
    private static Application application;

    private o_2() {
    }

    /** Activates app events for the application. */
    public static void a(Application app) {
        application = app;
    }

    public static boolean isActivated() {
        return application != null;
    }
}
