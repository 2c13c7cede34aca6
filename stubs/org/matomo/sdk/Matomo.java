/*
 * Keeps one instance, holding the first caller's application context.
 */
package org.matomo.sdk;

import android.content.Context;

/**
 * Stand-in for Matomo's SDK entry point: one per application.
 */
public class Matomo {
    private static Matomo instance;
    private final Context context;

    private Matomo(Context context) {
        this.context = context;
    }

    public static synchronized Matomo getInstance(Context context) {
        if (instance == null) {
            instance = new Matomo(context.getApplicationContext());
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }
}
