package action;

import app.command.CommandListener;

/**
 * One action that waits until the app has started (and the player has logged in), such as the
 * one a link asks for. The app takes it with get, which clears it.
 */
public class PendingAction {
    private static CommandListener pending;

    public static synchronized void set(CommandListener listener) {
        pending = listener;
    }

    /** The waiting action, or null; it is taken, so the next call gives null. */
    public static synchronized CommandListener get() {
        CommandListener listener = pending;
        pending = null;
        return listener;
    }
}
