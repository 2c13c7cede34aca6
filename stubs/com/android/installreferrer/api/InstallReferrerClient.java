package com.android.installreferrer.api;

import android.content.Context;

/**
 * Stand-in for the Play install referrer client: without the Play Store the feature is not
 * supported, which the listener is told at once.
 */
public class InstallReferrerClient {

    /** The answers a connection gets. */
    public static final class InstallReferrerResponse {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
        public static final int FEATURE_NOT_SUPPORTED = 2;
        public static final int DEVELOPER_ERROR = 3;

        private InstallReferrerResponse() {
        }
    }

    /** Builds a client. */
    public static final class Builder {
        private final Context context;

        Builder(Context context) {
            this.context = context;
        }

        public InstallReferrerClient build() {
            return new InstallReferrerClient(context);
        }
    }

    private final Context context;
    private boolean connected;

    InstallReferrerClient(Context context) {
        this.context = context;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(InstallReferrerStateListener listener) {
        connected = false;
        listener.onInstallReferrerSetupFinished(InstallReferrerResponse.FEATURE_NOT_SUPPORTED);
    }

    public void endConnection() {
        connected = false;
    }

    public boolean isReady() {
        return connected;
    }

    /** The referrer; only a connected client has one. */
    public ReferrerDetails getInstallReferrer() {
        if (!connected) {
            throw new IllegalStateException("Not connected to the install referrer service");
        }
        return new ReferrerDetails("");
    }
}
