package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceManager;

/**
 * Stand-in for Google's User Messaging Platform consent form: a plain dialog that asks for consent
 * to personalised ads. The answer is kept as the consent platform keeps it for the ad networks (the
 * TCF purpose consents in the default preferences, "1" for each purpose granted, "0" refused), the
 * consent counts as obtained, and the form reports its dismissal.
 */
public class ConsentForm {

    /** Told when the form closed. */
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    private final ConsentInformation information;

    ConsentForm(ConsentInformation information) {
        this.information = information;
    }

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle("Privacy")
                .setMessage("May the ad networks use data about this device to choose the ads that it shows?")
                .setCancelable(false)
                .setPositiveButton("Consent", (dialog, which) -> answer(activity, true, listener))
                .setNegativeButton("Do not consent", (dialog, which) -> answer(activity, false, listener))
                .show();
    }

    private void answer(Activity activity, boolean granted, OnConsentFormDismissedListener listener) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("IABTCF_PurposeConsents", granted ? "1111111111" : "0000000000").apply();
        information.obtained();
        listener.onConsentFormDismissed(null);
    }
}
