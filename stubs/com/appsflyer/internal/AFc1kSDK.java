package com.appsflyer.internal;

/**
 * Stand-in for the attribution SDK's activity timing settings (as the code names it).
 */
public class AFc1kSDK {
}
