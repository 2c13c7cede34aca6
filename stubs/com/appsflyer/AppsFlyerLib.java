package com.appsflyer;

import java.util.Map;

import android.content.Context;

import com.appsflyer.attribution.AppsFlyerRequestListener;

/**
 * Stand-in for the attribution SDK's entry point: it keeps the key and the listener, and answers
 * each request with an error, as no attribution server is reached.
 */
public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();
    private static final int NOT_STARTED = 10;

    private String devKey;
    private AppsFlyerConversionListener conversionListener;
    private String hostPrefix = "";

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        this.conversionListener = listener;
        return this;
    }

    /**
     * Play Billing's attribution SDK sends the launch to its servers and reports conversion data
     * later. Here both listeners hear a failure at once, on the calling thread.
     */
    public void start(Context context, String devKey, AppsFlyerRequestListener listener) {
        if (devKey != null) {
            this.devKey = devKey;
        }
        if (conversionListener != null) {
            conversionListener.onConversionDataFail("No attribution service");
        }
        if (listener != null) {
            listener.onError(NOT_STARTED, "No attribution service");
        }
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues,
            AppsFlyerRequestListener listener) {
        AFLogger.afDebugLog("event " + eventName + " " + eventValues);
        if (listener != null) {
            listener.onError(NOT_STARTED, "No attribution service");
        }
    }

    public String getHostPrefix() {
        return hostPrefix;
    }

    /**
     * The host name is ignored here, while the real SDK uses it with the prefix to form its server
     * host.
     */
    public void setHost(String hostPrefix, String hostName) {
        this.hostPrefix = hostPrefix;
    }

    public String getDevKey() {
        return devKey;
    }
}
