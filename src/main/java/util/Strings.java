package util;

/**
 * Checks on text values.
 */
public final class Strings {

    private Strings() {
    }

    /** True for text that holds more than spaces; null and blank text are not valid. */
    public static boolean isValid(String value) {
        return value != null && value.trim().length() > 0;
    }
}
