package com.appsflyer.internal;

import com.appsflyer.AFLogger;

/**
 * Stand-in for the attribution SDK's locator of the warning log.
 */
public class ServiceLocator {

    /** Writes warnings. */
    public static class WarnLog {
        public void warn(Throwable t, String message) {
            AFLogger.afErrorLog(message, t, false, false);
        }
    }

    private final WarnLog warnLog = new WarnLog();

    public WarnLog afWarnLog() {
        return warnLog;
    }
}
