package com.appsflyer.internal;

/**
 * Stand-in for the attribution SDK's log tags.
 */
public enum LogTag {
    GENERAL
}
