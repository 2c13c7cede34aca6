package com.appsflyer.internal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the attribution SDK's component holder (as the code names it): the task queue and
 * the app's identity.
 */
public class AFd1kSDK {

    /** Runs the SDK's tasks one after another. */
    public static final class Queue {
        public final ExecutorService getRevenue = Executors.newSingleThreadExecutor();
    }

    /** The app's identity. */
    public static final class AppInfo {
        /** The app id, null before init. */
        public String getCurrencyIso4217Code;
    }

    private Queue queue;
    private final AppInfo appInfo = new AppInfo();

    /** The task queue. */
    public synchronized Queue copydefault() {
        if (queue == null) {
            queue = new Queue();
        }
        return queue;
    }

    /** Refreshes the stored values before a conversion. */
    public void values() {
    }

    public AppInfo AFInAppEventParameterName() {
        return appInfo;
    }
}
