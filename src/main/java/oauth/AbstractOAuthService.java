/*
 * Base for login providers: authenticate and reauthorize store the caller's callback, run the
 * subclass hook, and turn any exception into a failure result. Every result goes through
 * notifyResult, which posts it to the running application's user callbacks instead of calling back
 * directly. Subclasses fill in the credentials, which are read through getCredentials; the Android
 * lifecycle hooks do nothing here.
 */
package oauth;

import tbs.MainActivity;
import android.util.Log;

import app.render.AppInstance;
import app.render.GameApplication;

import auth.AuthCallback;
import auth.Credentials;

import tbs.CredentialsProvider;
import tbs.LifecycleService;

public abstract class AbstractOAuthService implements LifecycleService, CredentialsProvider {
    protected MainActivity activity;
    protected Credentials credentials;
    protected String tag = "Ogres-OAuthService";
    protected AuthCallback callback;

    private void postToSession(final Runnable action) {
        GameApplication app = AppInstance.getInstance().getApplication();
        // With no running application the result is dropped and the callback never fires.
        if (app != null) {
            app.addUserCallback(action);
        }
    }

    @Override
    public final void authenticate(AuthCallback callback) {
        this.callback = callback;
        try {
            doAuthenticate();
        } catch (Exception e) {
            Log.e(tag, "Facebook", e);
            notifyResult(false, e.getMessage(), null);
        }
    }

    protected abstract void doAuthenticate() throws Exception;

    @Override
    public boolean androidOnBackPressed() {
        return false;
    }

    @Override
    public void androidOnDestroy() {
    }

    @Override
    public void androidOnPause() {
    }

    @Override
    public void androidOnResume() {
    }

    @Override
    public void androidOnStart() {
    }

    @Override
    public void androidOnStop() {
    }

    @Override
    public final void reauthorize(AuthCallback callback) {
        this.callback = callback;
        try {
            doReauthorize();
        } catch (Exception e) {
            Log.e(tag, "Facebook", e);
            notifyResult(false, e.getMessage(), null);
        }
    }

    protected abstract void doReauthorize() throws Exception;

    protected void notifyResult(final boolean success, final String result, final Credentials credentials) {
        postToSession(new Runnable() {
            @Override
            public void run() {
                // The callback is read when the task runs, not when it was posted, so a newer
                // authenticate or reauthorize call receives results that were posted for the older
                // one.
                AuthCallback taskCallback = callback;
                if (taskCallback != null) {
                    taskCallback.onResult(success, result, credentials);
                }
            }
        });
    }

    @Override
    public final Credentials getCredentials() {
        // Null until a subclass assigns credentials.
        return credentials;
    }
}
