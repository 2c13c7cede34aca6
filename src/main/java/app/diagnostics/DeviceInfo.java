/*
 * Builds a one-line device descriptor of comma-separated key=value pairs for the Android ID, brand
 * and model. It computes the descriptor once per process and returns the cached string afterwards.
 */
package app.diagnostics;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

/**
 * Utility helpers for collecting basic device information.
 */
public class DeviceInfo {

    private static String cachedInfo;

    private static void appendParam(StringBuffer buffer, String key, String value) {
        if (value == null) {
            return;
        }

        // Values keep only letters, digits and underscores and are lowercased, so "Pixel 7-Pro"
        // becomes "pixel7pro".
        String cleanValue = sanitize(value);

        // Commas go only between pairs, and a null value adds no key, so a missing ID leaves the
        // string starting with BRAND=.
        if (buffer.length() > 0) {
            buffer.append(',');
        }

        buffer.append(key);
        buffer.append('=');
        buffer.append(cleanValue);
    }

    private static String getDeviceId(Activity activity) {
        String androidId;
        try {
            androidId = Settings.Secure.getString(activity.getContentResolver(), "android_id");

            if ("9774d56d682e549c".equals(androidId)) {
                // this fixed ID is replaced by a random UUID kept in the preferences
                SharedPreferences prefs = activity.getSharedPreferences("android_uuid.xml", 0);
                androidId = prefs.getString("uuid", null);

                if (androidId == null) {
                    androidId = UUID.randomUUID().toString();
                    // commit writes the new UUID synchronously, so later calls read the same
                    // value.
                    prefs.edit().putString("uuid", androidId).commit();
                }
            }

            return androidId;
        } catch (Throwable t) {
            t.printStackTrace();
            // Any failure gives a null ID, which appendParam then leaves out.
            return null;
        }
    }

    /**
     * Synchronized so that one caller fills the cache; the activity is only used on the first
     * call.
     */
    public static synchronized String getDeviceInfo(Activity activity) {
        if (cachedInfo == null) {
            String deviceId = getDeviceId(activity);
            StringBuffer buffer = new StringBuffer(256);
            appendParam(buffer, "AID", deviceId);
            appendParam(buffer, "BRAND", Build.BRAND);
            appendParam(buffer, "MODEL", Build.MODEL);
            cachedInfo = buffer.toString();
            cachedInfo = buffer.toString();
        }

        return cachedInfo;
    }

    private static String sanitize(String value) {
        return value.replaceAll("[^a-zA-Z0-9_]", "").toLowerCase();
    }
}
