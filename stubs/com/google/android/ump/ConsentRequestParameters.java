/*
 * ConsentInformation's update ignores these parameters, so in this stub neither the under-age tag
 * nor the debug geography changes the consent status.
 */
package com.google.android.ump;

/**
 * Stand-in for Google's User Messaging Platform request parameters.
 */
public class ConsentRequestParameters {

    /** Builds the parameters. */
    public static class Builder {
        private ConsentDebugSettings debugSettings;
        private boolean underAgeOfConsent;

        public Builder setConsentDebugSettings(ConsentDebugSettings debugSettings) {
            this.debugSettings = debugSettings;
            return this;
        }

        public Builder setTagForUnderAgeOfConsent(boolean underAgeOfConsent) {
            this.underAgeOfConsent = underAgeOfConsent;
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters(debugSettings, underAgeOfConsent);
        }
    }

    private final ConsentDebugSettings debugSettings;
    private final boolean underAgeOfConsent;

    ConsentRequestParameters(ConsentDebugSettings debugSettings, boolean underAgeOfConsent) {
        this.debugSettings = debugSettings;
        this.underAgeOfConsent = underAgeOfConsent;
    }

    public ConsentDebugSettings getConsentDebugSettings() {
        return debugSettings;
    }

    public boolean isTagForUnderAgeOfConsent() {
        return underAgeOfConsent;
    }
}
