package com.android.installreferrer.api;

/**
 * Stand-in for the Play install referrer's answer.
 */
public class ReferrerDetails {
    private final String installReferrer;

    public ReferrerDetails(String installReferrer) {
        this.installReferrer = installReferrer;
    }

    public String getInstallReferrer() {
        return installReferrer;
    }
}
