/*
 * Routes the attribution SDK's log calls, by level, to one java.util.logging logger named
 * AppsFlyer.
 */
package com.appsflyer;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the attribution SDK's logger: messages go to java.util.logging.
 */
public final class AFLogger {
    private static final Logger LOG = Logger.getLogger("AppsFlyer");

    private AFLogger() {
    }

    public static void afDebugLog(String message) {
        LOG.fine(message);
    }

    public static void afInfoLog(String message) {
        LOG.info(message);
    }

    public static void afWarnLog(String message) {
        LOG.warning(message);
    }

    public static void afErrorLog(String message, Throwable t) {
        LOG.log(Level.SEVERE, message, t);
    }

    public static void afErrorLog(String message, Throwable t, boolean printStackTrace, boolean report) {
        LOG.log(Level.SEVERE, message, printStackTrace ? t : null);
    }
}
