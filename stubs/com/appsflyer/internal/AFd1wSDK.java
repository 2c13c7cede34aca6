package com.appsflyer.internal;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Stand-in for the attribution SDK's activity watcher (as the code names it): it tells the
 * callback when an activity resumes.
 */
public class AFd1wSDK implements Application.ActivityLifecycleCallbacks {
    private final Executor executor;
    /** The foreground callback. */
    public final AFd1vSDK.AFa1uSDK getRevenue;

    public AFd1wSDK(Executor executor, ScheduledExecutorService scheduler, AFc1kSDK settings, AFi1nSDK counter,
            AFd1vSDK.AFa1uSDK callback) {
        this.executor = executor;
        this.getRevenue = callback;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (getRevenue != null) {
            executor.execute(getRevenue::getRevenue);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
