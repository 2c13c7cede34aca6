package com.ironsource.sdk.utils;

import org.json.JSONObject;

/**
 * Stand-in for the ad SDK's utilities.
 */
public final class SDKUtils {

    private SDKUtils() {
    }

    /** The demand source a message is for. */
    public static String fetchDemandSourceId(JSONObject params) {
        return params.optString("demandSourceId", params.optString("demandSourceName", null));
    }
}
