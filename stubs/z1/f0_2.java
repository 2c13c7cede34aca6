package z1;

import android.content.Context;

/**
 * Stand-in for Facebook's SDK entry point (as the code names it).
 */
public final class f0_2 {
    private static Context context;

    private f0_2() {
    }

    /** Initialises the SDK. */
    public static void M(Context applicationContext) {
        context = applicationContext;
    }

    public static boolean isInitialized() {
        return context != null;
    }
}
