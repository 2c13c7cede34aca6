package com.appsflyer.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the attribution SDK's service locator: the clock, the host name and the log store.
 */
public class SdkServices {
    private static final SdkServices INSTANCE = new SdkServices();

    /** Tells the time. */
    public static class Clock {
        public long getCurrentTimeMillis() {
            return System.currentTimeMillis();
        }
    }

    /** What the services depend on. */
    public static class Dependencies {
        private final Clock clock = new Clock();

        public Clock getClock() {
            return clock;
        }
    }

    /** Keeps log lines and exceptions in memory. */
    public static class LogStore {
        private final List<String> lines = new ArrayList<>();

        public synchronized void add(String level, String message) {
            lines.add(level + " " + message);
        }

        public synchronized void addException(Throwable t) {
            lines.add("E " + t);
        }

        public synchronized List<String> getLines() {
            return new ArrayList<>(lines);
        }
    }

    private final Dependencies dependencies = new Dependencies();
    private final LogStore logStore = new LogStore();
    private String hostName = "appsflyer.com";

    public static SdkServices getInstance() {
        return INSTANCE;
    }

    public Dependencies getDependencies() {
        return dependencies;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public LogStore logStore() {
        return logStore;
    }
}
