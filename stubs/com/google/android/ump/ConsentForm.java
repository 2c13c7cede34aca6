package com.google.android.ump;

import android.app.Activity;

/**
 * Stand-in for Google's User Messaging Platform consent form: showing it dismisses it at once.
 */
public class ConsentForm {

    /** Told when the form closed. */
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }
}
