package app.session;

/**
 * Told when the platform's sign-in or sign-out has finished.
 */
public interface LoginCallback {

    /** options is the account signed in, or null when there is none. */
    void onResult(boolean success, String message, LoginOptions options);
}
