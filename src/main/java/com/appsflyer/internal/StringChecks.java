package com.appsflyer.internal;

/**
 * Class offering string checks.
 */
public final class StringChecks {

    /**
     * Checks if {@link String} is null or empty.
     * @param string checked.
     * @return {@code true} string is null or empty.
     * {@code false} otherwise.
     */
    public static boolean isNullOrEmpty(String string) {
        return string == null || string.length() == 0;
    }

    /**
     * Checks if {@link String} is null,
     * empty or consists of whitespaces only.
     * @param string checked.
     * @return {@code true} string is null, empty
     * or consists of whitespaces only.
     * {@code false} otherwise.
     */
    public static boolean isNullOrBlank(String string) {
        // trim() removes only characters up to U+0020, so a string of non-breaking spaces is not
        // blank.
        return string == null || string.trim().length() == 0;
    }
}
