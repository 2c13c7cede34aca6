package com.appsflyer.internal;

/**
 * Stand-in for the attribution SDK's log source: its tag.
 */
public class LogRecord {
    private final String tag;

    public LogRecord(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
