/*
 * Forwards conversion-data results to the listener held at AFb1rSDK.getRevenue().getRevenue: the
 * map overload calls onConversionDataSuccess, the String overload calls onConversionDataFail, and
 * each logs before calling.
 */
package com.appsflyer.internal;

import com.appsflyer.AFLogger;
import com.appsflyer.AppsFlyerConversionListener;

import java.util.Map;

/**
 * Informs the registered {@link com.appsflyer.AppsFlyerConversionListener}, if any,
 * about the result of acquiring conversion data.
 */
public final class AFg1bSDK {

    static void getCurrencyIso4217Code(Map<String, Object> convData) {
        AppsFlyerConversionListener cvListener =  AFb1rSDK.getRevenue().getRevenue;
        // With no listener set, the result is dropped silently, without even a log line.
        if (cvListener != null) {
            // convData must be non-null, since toString is called on it directly.
            AFLogger.afDebugLog("[GCD-A02] Calling onConversionDataSuccess with:\n" + convData.toString());
            cvListener.onConversionDataSuccess(convData);
        }
    }

    static void getCurrencyIso4217Code(String errMsg) {
        AppsFlyerConversionListener cvListener =  AFb1rSDK.getRevenue().getRevenue;
        if (cvListener != null) {
            // String.valueOf logs a null errMsg as "null" instead of throwing, and the null is
            // still passed to the listener.
            AFLogger.afDebugLog("[GCD-A02] Calling onConversionFailure with:\n" + String.valueOf(errMsg));
            cvListener.onConversionDataFail(errMsg);
        }
    }
}
