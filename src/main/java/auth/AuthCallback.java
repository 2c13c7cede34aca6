package auth;

/** Receives the outcome of a sign-in: success, a message and the credentials got. */
public interface AuthCallback {
    void onResult(boolean success, String message, Credentials credentials);
}
