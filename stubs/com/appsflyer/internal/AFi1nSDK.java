package com.appsflyer.internal;

/**
 * Stand-in for the attribution SDK's session counter (as the code names it).
 */
public class AFi1nSDK {
}
