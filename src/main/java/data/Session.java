package data;

import app.command.CommandListener;

/**
 * The listener that the next login hands its result to, once: what the app was opened to do.
 */
public final class Session {
    private static CommandListener current;

    private Session() {
    }

    /** The pending listener, which this call clears; null when there is none. */
    public static CommandListener getCurrent() {
        CommandListener listener = current;
        current = null;
        return listener;
    }

    public static void setCurrent(CommandListener listener) {
        current = listener;
    }
}
