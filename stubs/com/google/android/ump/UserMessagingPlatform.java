package com.google.android.ump;

import android.content.Context;

/**
 * Stand-in for Google's User Messaging Platform entry point: one consent state per process, and
 * its form (ConsentForm) to load.
 */
public final class UserMessagingPlatform {

    /** Told when a form loaded. */
    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    /** Told when a form could not load. */
    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    private static final ConsentInformation INFORMATION = new ConsentInformation();

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return INFORMATION;
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener success,
            OnConsentFormLoadFailureListener failure) {
        success.onConsentFormLoadSuccess(new ConsentForm(INFORMATION));
    }
}
