package app.battle;

import java.util.HashMap;

/**
 * Small values that the app keeps while it runs, by a one-byte key: flags, counters and the times
 * of the last ad and rating prompt.
 */
public class FeatureFlags {
    private static final HashMap<Byte, Integer> values = new HashMap<>();
    private static long lastAdTime;
    private static long lastAdShownTime;
    private static int rateCheckpoint;
    /** Whether the upgrade offer is shown accented, in the default store and in others. */
    public static boolean accentUpgrade;
    public static boolean accentUpgradeOnDefaultStore;

    public static int getValue(byte key, int defaultValue) {
        Integer value = values.get(key);
        return value == null ? defaultValue : value;
    }

    public static int getInt(byte key, int defaultValue) {
        return getValue(key, defaultValue);
    }

    public static void putInt(int value, byte key) {
        values.put(key, value);
    }

    public static void setFeature(int value, byte key) {
        putInt(value, key);
    }

    public static void setFlag(byte key, boolean on) {
        putInt(on ? 1 : 0, key);
    }

    public static boolean isFlagSet(byte key) {
        return getValue(key, 0) != 0;
    }

    public static boolean isEnabled(byte key) {
        return isFlagSet(key);
    }

    /** Counts an event by its key. */
    public static void logEvent(byte key, int textId) {
        putInt(getValue(key, 0) + 1, key);
    }

    public static long getLastAdTime() {
        return lastAdTime;
    }

    public static void setLastAdTime(long time) {
        lastAdTime = time;
    }

    public static void setLastAdShownTime(long time) {
        lastAdShownTime = time;
    }

    /** The points (games played) at which the player was last asked to rate the app. */
    public static int getRateCheckpoint(int points) {
        return rateCheckpoint;
    }

    public static void setRateCheckpoint(int points) {
        rateCheckpoint = points;
    }
}
