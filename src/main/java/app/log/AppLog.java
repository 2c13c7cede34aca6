/*
 * Static logging helpers over Android's Log: each prefixes the tag with TRuntime., checks
 * isLoggable for its level and only then formats the message, so messages at disabled levels are
 * never formatted.
 */
package app.log;

import android.os.Build;
import android.util.Log;

public final class AppLog {

    /**
     * Cuts tags to 23 characters; with the 9-character prefix, names longer than 14 characters are
     * shortened.
     */
    private static String truncatedTag(final String prefix, final String name) {
        String tag = prefix + name;
        if (tag.length() > 23) {
            tag = tag.substring(0, 23);
        }
        return tag;
    }

    public static void debug(final String tag, final String evt, final Object arg) {
        final String name = tagFor(tag);
        // Levels 3 to 6 are Log.DEBUG, INFO, WARN and ERROR.
        if (Log.isLoggable(name, 3)) {
            Log.d(name, String.format(evt, arg));
        }
    }

    public static void debugArgs(final String tag, final String evt, final Object... args) {
        final String name = tagFor(tag);
        if (Log.isLoggable(name, 3)) {
            Log.d(name, String.format(evt, args));
        }
    }

    public static void error(final String tag, final String evt, final Throwable th) {
        final String name = tagFor(tag);
        if (Log.isLoggable(name, 6)) {
            Log.e(name, evt, th);
        }
    }

    private static String tagFor(final String name) {
        String tag;
        // The 23-character cut applies only below API level 26.
        if (Build.VERSION.SDK_INT < 26) {
            tag = truncatedTag("TRuntime.", name);
        }
        else {
            tag = "TRuntime." + name;
        }
        return tag;
    }

    public static void info(final String tag, final String evt, final Object arg) {
        final String name = tagFor(tag);
        if (Log.isLoggable(name, 4)) {
            Log.i(name, String.format(evt, arg));
        }
    }

    public static void warn(final String tag, final String evt, final Object arg) {
        final String name = tagFor(tag);
        if (Log.isLoggable(name, 5)) {
            Log.w(name, String.format(evt, arg));
        }
    }
}
