package com.appsflyer.internal;

import android.content.Context;

/**
 * Stand-in for the attribution SDK's foreground tracker (as the code names it).
 */
public interface AFd1vSDK {

    /** Told when the app came to the foreground. */
    interface AFa1uSDK {
        void getRevenue();
    }

    /** True while tracking. */
    boolean getCurrencyIso4217Code();

    void getMediationNetwork();

    void getRevenue(Context context, AFa1uSDK callback);
}
