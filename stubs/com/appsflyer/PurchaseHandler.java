package com.appsflyer;

import java.util.Map;

/**
 * Stand-in for the attribution SDK's purchase validation entry point.
 */
public final class PurchaseHandler {

    private PurchaseHandler() {
    }

    /** Told the outcome of a purchase validation. */
    public interface PurchaseValidationCallback {
        void onResponse(Map<String, Object> result);

        void onFailure(Throwable error);
    }
}
