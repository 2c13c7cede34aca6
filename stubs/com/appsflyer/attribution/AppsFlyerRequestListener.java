package com.appsflyer.attribution;

/**
 * Stand-in for the attribution SDK's request listener.
 */
public interface AppsFlyerRequestListener {
    void onSuccess();

    void onError(int code, String message);
}
