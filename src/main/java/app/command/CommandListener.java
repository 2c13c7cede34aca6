package app.command;

/**
 * Result callback for a {@link ServerCommand}; fired with {@code true} on success
 * and {@code false} on a server error or cancel.
 */
public interface CommandListener{

	/** Invoked once the command resolves. */
	void onResult(boolean success);

}
