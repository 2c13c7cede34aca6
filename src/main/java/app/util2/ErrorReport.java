package app.util2;

import java.util.Vector;

/**
 * Hands a crash report on. The client knows no crash server to send it to, so the report is
 * written to the error log and counts as not sent; CrashReporter then offers it again the next
 * time the same trace occurs.
 */
public final class ErrorReport {

    private ErrorReport() {
    }

    /**
     * Returns whether the report reached a server, which it never does here.
     */
    public static boolean submit(Vector<String> report, String stacktrace) {
        StringBuilder text = new StringBuilder("Crash report:");
        for (String entry : report) {
            text.append('\n').append(entry);
        }
        System.err.println(text);
        return false;
    }
}
