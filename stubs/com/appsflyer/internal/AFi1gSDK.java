package com.appsflyer.internal;

/**
 * Stand-in for the attribution SDK's result of a finished request (as the code names it).
 */
public class AFi1gSDK {
}
