package app.net;

/**
 * Told when an {@link HttpTransaction} has finished, on the game's thread.
 */
public interface HttpCallback {

	/** Called once, after the status and body of the transaction are in. */
	void onConnectionResult(HttpTransaction transaction);
}
