package app.battle;

import app.ui3.UiFactory;
import calnenix.CalneNixCanvas;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

/**
 * Formats numbers, times and durations, and cleans up texts that the player types.
 */
public class TextUtil {
    /** The placeholders that texts fill with values, in order. */
    public static final String[] placeholders = {"#1", "#2", "#3", "#4"};
    public static final Random random = new Random();
    public static final RandomSource randomSource = new RandomSource();
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS");
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * A source of values that differ from call to call, for nonces.
     */
    public static class RandomSource {
        private final Random random = new Random();

        public long nextValue() {
            return random.nextLong() & Long.MAX_VALUE;
        }
    }

    public static String getText(int textId) {
        return UiFactory.getInstance2().getString(textId);
    }

    /** A number with thousands separators, as in "12,345". */
    public static String formatNumber(int value) {
        return String.format("%,d", value);
    }

    public static String formatInt(int value) {
        return formatNumber(value);
    }

    public static String format(int value) {
        return String.valueOf(value);
    }

    /** A count, with k for thousands and M for millions above 9999. */
    public static String formatCount(int value) {
        if (Math.abs(value) >= 1000000) {
            return value / 1000000 + "M";
        }
        if (Math.abs(value) >= 10000) {
            return value / 1000 + "k";
        }
        return String.valueOf(value);
    }

    public static void appendNumber(StringBuilder sb, int value, boolean separators) {
        sb.append(separators ? formatNumber(value) : String.valueOf(value));
    }

    /** Appends the value, with its sign when signed is set. */
    public static void appendShort(StringBuilder sb, short value, boolean signed) {
        if (signed && value > 0) {
            sb.append('+');
        }
        sb.append(value);
    }

    private static void appendTwoDigits(StringBuilder sb, long value) {
        if (value < 10) {
            sb.append('0');
        }
        sb.append(value);
    }

    /** Writes a time span as h:mm, or h:mm:ss with seconds, in place of the builder's text. */
    public static void appendTime(StringBuilder sb, long millis, boolean seconds) {
        sb.setLength(0);
        long total = Math.max(0, millis) / 1000;
        sb.append(total / 3600).append(':');
        appendTwoDigits(sb, total / 60 % 60);
        if (seconds) {
            sb.append(':');
            appendTwoDigits(sb, total % 60);
        }
    }

    /** Writes a time span in words, in place of the builder's text: days, hours and minutes, and seconds when asked. */
    public static void appendDuration(StringBuilder sb, long millis, boolean seconds) {
        appendDuration(sb, millis, seconds, true);
    }

    /**
     * @param all whether every unit is written; otherwise only the two largest that are not zero
     */
    public static void appendDuration(StringBuilder sb, long millis, boolean seconds, boolean all) {
        sb.setLength(0);
        long total = Math.max(0, millis) / 1000;
        long[] values = {total / 86400, total / 3600 % 24, total / 60 % 60, total % 60};
        String[] units = {"d", "h", "m", "s"};
        int count = seconds ? 4 : 3;
        int written = 0;
        for (int i = 0; i < count; i++) {
            if (values[i] == 0 && (written == 0 ? i < count - 1 : !all)) {
                continue;
            }
            if (!all && written == 2) {
                break;
            }
            if (written > 0) {
                sb.append(' ');
            }
            sb.append(values[i]).append(units[i]);
            written++;
        }
    }

    /** Appends a number of minutes in words, with at most maxParts units. */
    public static void appendDuration(StringBuilder sb, int minutes, boolean seconds, int maxParts) {
        long millis = minutes * 60000L;
        StringBuilder tmp = new StringBuilder();
        appendDuration(tmp, millis, seconds, true);
        String[] parts = tmp.toString().split(" ");
        for (int i = 0; i < parts.length && i < maxParts; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(parts[i]);
        }
    }

    public static void appendMinutes(StringBuilder sb, int minutes, boolean seconds) {
        appendDuration(sb, minutes * 60000L, seconds);
    }

    public static void formatDuration(StringBuilder sb, long millis, boolean seconds) {
        appendDuration(sb, millis, seconds);
    }

    /** A number of minutes in words. */
    public static String formatDuration(int minutes, boolean all) {
        StringBuilder sb = new StringBuilder();
        appendDuration(sb, minutes * 60000L, false, all);
        return sb.toString();
    }

    public static String formatTurnTime(int minutes, boolean all) {
        return formatDuration(minutes, all);
    }

    /** A number of minutes as h:mm. */
    public static String formatTime(int minutes, boolean seconds) {
        StringBuilder sb = new StringBuilder();
        appendTime(sb, minutes * 60000L, seconds);
        return sb.toString();
    }

    /** The clock time of a moment, for logs. */
    public static String formatTime(long time) {
        synchronized (TIME_FORMAT) {
            return TIME_FORMAT.format(new Date(time));
        }
    }

    public static String formatDate(long time) {
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.format(new Date(time));
        }
    }

    public static String formatDate(CalneNixCanvas canvas, long time) {
        return formatDate(time);
    }

    /** The time since a moment, in words. */
    public static String formatElapsed(long since) {
        StringBuilder sb = new StringBuilder();
        appendDuration(sb, System.currentTimeMillis() - since, false, false);
        return sb.toString();
    }

    /** The text with every occurrence of the marker replaced by the number. */
    public static String fill(String text, char marker, int value) {
        return text.replace(String.valueOf(marker), String.valueOf(value));
    }

    /** The number of characters after c that are drawn together with it. */
    public static int getExtraCharCount(char c) {
        return Character.isHighSurrogate(c) ? 1 : 0;
    }

    public static int extraCharCount(char c) {
        return getExtraCharCount(c);
    }

    /** The text without control characters, trimmed. */
    public static String sanitize(String text) {
        return sanitize(text, false);
    }

    /**
     * @param singleLine whether line breaks become spaces too
     */
    public static String sanitize(String text, boolean singleLine) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n' && !singleLine) {
                sb.append(c);
            } else if (Character.isISOControl(c)) {
                sb.append(' ');
            } else {
                sb.append(c);
            }
        }
        return sb.toString().trim();
    }

    /** The text trimmed, with runs of spaces made one. */
    public static String trim(String text) {
        return text == null ? "" : text.trim().replaceAll("\\s+", " ");
    }

    public static String normalize(String text) {
        return trim(sanitize(text, true));
    }

    /** The text in lower case with only its letters and digits, to compare names. */
    public static String simplify(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : normalize(text).toCharArray()) {
            if (Character.isLetterOrDigit(c)) {
                sb.append(Character.toLowerCase(c));
            }
        }
        return sb.toString();
    }
}
