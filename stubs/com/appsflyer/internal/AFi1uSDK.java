package com.appsflyer.internal;

/**
 * Stand-in for the attribution SDK's server response and remote configuration (as the code names it).
 */
public class AFi1uSDK {
}
