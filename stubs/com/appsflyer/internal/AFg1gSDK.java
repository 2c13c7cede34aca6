package com.appsflyer.internal;

/**
 * Stand-in for the attribution SDK's in-app event as the event filters see it (as the code names it).
 */
public class AFg1gSDK {
}
