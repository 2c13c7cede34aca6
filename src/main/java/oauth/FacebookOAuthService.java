/*
 * Facebook login provider. launchService has to run first: it initializes the SDK, creates the
 * callback manager and token tracker, seeds credentials from any current token, and registers the
 * login callback. doAuthenticate starts a login that asks for the email permission. The outcome
 * arrives through androidOnActivityResult, which hands it to the callback manager, which passes it
 * to the registered callback, which reports it through notifyResult. Token changes and login
 * success both go through setAccessToken and refreshCredentials, so credentials follow the latest
 * token and profile.
 */
package oauth;

import android.app.Activity;
import android.content.Intent;
import tbs.MainActivity;
import android.util.Log;

import java.util.Arrays;

import auth.AuthProvider;
import auth.Credentials;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class FacebookOAuthService extends AbstractOAuthService {
    private CallbackManager callbackManager;
    private AccessTokenTracker tokenTracker;
    private AccessToken accessToken;

    public FacebookOAuthService() {
        super();
        tag = "Ogres-OAuthService-Facebook";
    }

    public static boolean isAvailable() {
        return true;
    }

    private void updateCredentials() {
        // A fresh object is built on each call: with no token, userId and accessToken stay unset,
        // and profile fields are copied only when the SDK has a current profile.
        Credentials credentials = new Credentials();
        credentials.provider = AuthProvider.Facebook;
        if (accessToken != null) {
            credentials.userId = accessToken.getUserId();
            credentials.accessToken = accessToken.getToken();
        }
        Profile user = Profile.getCurrentProfile();
        if (user != null) {
            credentials.profileId = user.getId();
            credentials.name = user.getName();
            credentials.link = user.f();
        }
        this.credentials = credentials;
    }

    @Override
    public boolean androidOnActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Returns false when no callback manager was created or when it throws.
            if (callbackManager != null) {
                return callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void androidOnDestroy() {
        try {
            if (tokenTracker != null) {
                // Stops the tracker so it no longer updates credentials after destruction;
                // exceptions are only printed.
                tokenTracker.stopTracking();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void doAuthenticate() throws Exception {
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("email"));
    }

    @Override
    protected void doReauthorize() throws Exception {
        // Without a current token this returns without calling notifyResult, so the callback set
        // by reauthorize is not invoked.
        if (AccessToken.getCurrentAccessToken() == null) {
            return;
        }
        GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/", null, HttpMethod.DELETE, new GraphRequest.Callback() {
            @Override
            public void onCompleted(final GraphResponse response) {
                // Logs out and reports success with the credentials currently held; the response
                // is not inspected.
                LoginManager.getInstance().logOut();
                notifyResult(true, null, getCredentials());
            }
        });
        request.executeAsync();
    }

    @Override
    public boolean launchService(Activity activity) {
        // A non-MainActivity throws here, is caught below, and launchService returns false.
        this.activity = (MainActivity) activity;

        try {
            // SDK setup comes before the logger, callback manager and tracker below, which are all
            // SDK objects.
            FacebookSdk.sdkInitialize(activity.getApplicationContext());

            AppEventsLogger.activateApp(activity.getApplication());

            callbackManager = CallbackManager.Factory.create();

            tokenTracker = new AccessTokenTracker() {

                @Override
                protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                    setAccessToken(FacebookOAuthService.this, currentAccessToken);
                    refreshCredentials(FacebookOAuthService.this);
                }
            };

            // Seeds credentials from any current token, so getCredentials has data before a login
            // runs.
            accessToken = AccessToken.getCurrentAccessToken();
            updateCredentials();

            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

                @Override
                public void onCancel() {
                    Log.d(tag, "Facebook");
                    notifyResult(false, "cancelled", null);
                }

                @Override
                public void onError(FacebookException exception) {
                    Log.e(tag, "Facebook", exception);
                    notifyResult(false, exception.getMessage(), null);
                }

                @Override
                public void onSuccess(LoginResult result) {
                    setAccessToken(FacebookOAuthService.this, result.getAccessToken());
                    refreshCredentials(FacebookOAuthService.this);
                    // Success needs both the token string and the user id; both come from the same
                    // token, so a null token gives failure.
                    notifyResult(credentials.accessToken != null && credentials.userId != null, null, credentials);
                }

            });

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Package-level helpers that the anonymous callbacks above use to update the outer instance.
     */
    static void setAccessToken(FacebookOAuthService registeredActivity, AccessToken accessToken) {
        registeredActivity.accessToken = accessToken;
    }

    static void refreshCredentials(FacebookOAuthService registeredActivity) {
        registeredActivity.updateCredentials();
    }
}
