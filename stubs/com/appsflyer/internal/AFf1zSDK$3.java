package com.appsflyer.internal;

import com.appsflyer.AFLogger;

/**
 * Stand-in for the attribution SDK's queued task runner (as the code names it): no attribution
 * server is reached, so running a task only logs it.
 */
public final class AFf1zSDK$3 implements Runnable {
    private final AFd1kSDK.Queue queue;
    private final AFf1uSDK task;

    public AFf1zSDK$3(AFd1kSDK.Queue queue, AFf1uSDK task) {
        this.queue = queue;
        this.task = task;
    }

    @Override
    public void run() {
        AFLogger.afDebugLog("task " + task.getCurrencyIso4217Code + " not sent: no attribution service");
    }
}
