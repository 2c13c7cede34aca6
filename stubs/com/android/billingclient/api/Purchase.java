package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Play Billing's purchase (names as the code calls them), read from its JSON.
 */
public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    /** The purchase's JSON. */
    public String a() {
        return originalJson;
    }

    /** The state: 1 purchased, 2 pending. */
    public int b() {
        return json.optInt("purchaseState", 0) == 0 ? 1 : 2;
    }

    /** The purchase token. */
    public String c() {
        return json.optString("token", json.optString("purchaseToken"));
    }

    /** The signature. */
    public String d() {
        return signature;
    }

    /** True when acknowledged. */
    public boolean e() {
        return json.optBoolean("acknowledged", false);
    }

    /** True when it renews: a subscription. */
    public boolean f() {
        return json.optBoolean("autoRenewing", false);
    }
}
