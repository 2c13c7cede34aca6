package com.appsflyer.internal;

/**
 * Stand-in for the attribution SDK's stored record (as the code names it).
 */
public class StoredRecord {
}
