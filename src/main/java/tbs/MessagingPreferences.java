/*
 * Stores and reads the push registration id in a private shared-preferences file named
 * "messaging". Each call reopens the file through preferences(), and the write uses apply(), so it
 * is queued to disk in the background.
 */
package tbs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the push service's registration id on the device.
 */
public final class MessagingPreferences {

    private static final String PREFERENCES = "messaging";
    private static final String REGISTRATION_ID = "registration_id";

    private MessagingPreferences() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Saving null removes the key, so later reads return null again.
     */
    public static void saveRegistrationId(Context context, String registrationId) {
        preferences(context).edit().putString(REGISTRATION_ID, registrationId).apply();
    }

    /** The id saved, null before registration. */
    public static String getRegistrationId(Context context) {
        return preferences(context).getString(REGISTRATION_ID, null);
    }
}
