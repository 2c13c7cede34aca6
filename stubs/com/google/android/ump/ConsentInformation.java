package com.google.android.ump;

import android.app.Activity;

/**
 * Stand-in for Google's User Messaging Platform consent state: consent is required, and a form is
 * available, until the form has been answered (ConsentForm); then it is obtained.
 */
public class ConsentInformation {

    /** Whether the user must be asked. */
    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;

        private ConsentStatus() {
        }
    }

    /** Told when an update succeeded. */
    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    /** Told when an update failed. */
    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    private int consentStatus = ConsentStatus.UNKNOWN;

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
        if (consentStatus != ConsentStatus.OBTAINED) {
            consentStatus = ConsentStatus.REQUIRED;
        }
        success.onConsentInfoUpdateSuccess();
    }

    public int getConsentStatus() {
        return consentStatus;
    }

    public boolean isConsentFormAvailable() {
        return true;
    }

    /** The form was answered. */
    void obtained() {
        consentStatus = ConsentStatus.OBTAINED;
    }
}
