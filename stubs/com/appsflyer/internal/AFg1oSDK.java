package com.appsflyer.internal;

/**
 * Stand-in for the attribution SDK's advertising id data (as the code names it).
 */
public class AFg1oSDK {
}
