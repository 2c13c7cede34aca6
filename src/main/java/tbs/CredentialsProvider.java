package tbs;

import auth.AuthCallback;
import auth.Credentials;

/** A sign-in service: signs the user in or out and keeps the credentials. */
public interface CredentialsProvider {

    void authenticate(AuthCallback callback);

    /** Revokes the permissions given, signing the user out. */
    void reauthorize(AuthCallback callback);

    Credentials getCredentials();
}
