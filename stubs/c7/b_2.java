package c7;

import android.content.Context;

/**
 * Stand-in for Matomo's SDK entry point (as the code names it): one per application.
 */
public class b_2 {
    private static b_2 instance;
    private final Context context;

    private b_2(Context context) {
        this.context = context;
    }

    public static synchronized b_2 f(Context context) {
        if (instance == null) {
            instance = new b_2(context.getApplicationContext());
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }
}
