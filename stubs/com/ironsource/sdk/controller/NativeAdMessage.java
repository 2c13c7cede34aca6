package com.ironsource.sdk.controller;

import org.json.JSONObject;

/**
 * Stand-in for the ad SDK's native ad message: its method and parameters.
 */
public class NativeAdMessage {
    private final String method;
    private final JSONObject params;

    public NativeAdMessage(JSONObject message) {
        this.method = message.optString("method");
        JSONObject params = message.optJSONObject("params");
        this.params = params != null ? params : new JSONObject();
    }

    public String getMethod() {
        return method;
    }

    public JSONObject getParams() {
        return params;
    }
}
