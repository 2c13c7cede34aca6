package com.appsflyer.internal;

/**
 * Stand-in for the attribution SDK's install state (as the code names it).
 */
public final class AFe1gSDK {
    private static boolean installSent;

    private AFe1gSDK() {
    }

    /** True while the install has not been reported. */
    public static boolean getMediationNetwork() {
        return !installSent;
    }
}
