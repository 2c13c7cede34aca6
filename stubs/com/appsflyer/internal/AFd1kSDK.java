package com.appsflyer.internal;

/**
 * Stand-in for the attribution SDK's component holder (as the code names it).
 */
public class AFd1kSDK {
}
