package oauth;

import a2.o_2;

import android.app.Activity;
import android.content.Intent;
import tbs.MainActivity;
import android.util.Log;

import java.util.Arrays;

import auth.AuthProvider;
import auth.Credentials;

import z1.a_2;
import z1.f0_2;
import z1.i_2;
import z1.j0_2;
import z1.n_2;
import z1.o0_2;
import z1.p0_2;
import z1.p_2;
import z1.s0_2;
import z1.s_2;

import z2.d0_2;

public class FacebookOAuthService extends AbstractOAuthService {
    private n_2 loginManager;
    private i_2 tokenTracker;
    private a_2 accessToken;

    public FacebookOAuthService() {
        super();
        tag = "Ogres-OAuthService-Facebook";
    }

    public static boolean isAvailable() {
        return true;
    }

    private void updateCredentials() {
        // Always builds a fresh object with the provider set. Fields stay unset when there is no
        // token or no user.
        Credentials credentials = new Credentials();
        credentials.provider = AuthProvider.Facebook;
        if (accessToken != null) {
            credentials.userId = accessToken.m();
            credentials.accessToken = accessToken.n();
        }
        s0_2 user = s0_2.d();
        if (user != null) {
            credentials.profileId = user.g();
            credentials.name = user.e();
            credentials.link = user.f();
        }
        this.credentials = credentials;
    }

    @Override
    public boolean androidOnActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (loginManager != null) {
                return loginManager.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void androidOnDestroy() {
        // Exceptions are printed, not rethrown, so teardown continues.
        try {
            if (tokenTracker != null) {
                tokenTracker.e();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void doAuthenticate() throws Exception {
        d0_2.i().l(activity, Arrays.asList("email"));
    }

    @Override
    protected void doReauthorize() throws Exception {
        // With no current token, nothing is sent and the callback is not notified.
        if (a_2.d() == null) {
            return;
        }
        j0_2 request = new j0_2(a_2.d(), "/me/permissions/", null, p0_2.DELETE, new j0_2.b_2() {
            @Override
            public void b(final o0_2 response) {
                d0_2.i().m();
                notifyResult(true, null, getCredentials());
            }
        });
        request.l();
    }

    @Override
    public boolean launchService(Activity activity) {
        // A non-MainActivity throws here, is caught below, and launchService returns false.
        this.activity = (MainActivity) activity;

        try {
            f0_2.M(activity.getApplicationContext());

            o_2.a(activity.getApplication());

            loginManager = n_2.a_2.a();

            // Every token change stores the new token and then rebuilds credentials. The token
            // must be stored first so the rebuild reads it.
            tokenTracker = new i_2() {

                @Override
                protected void c(a_2 oldAccessToken, a_2 currentAccessToken) {
                    setAccessToken(FacebookOAuthService.this, currentAccessToken);
                    refreshCredentials(FacebookOAuthService.this);
                }
            };

            // Credentials exist right after launch, even before any login.
            accessToken = a_2.d();
            updateCredentials();

            d0_2.i().q(loginManager, new p_2<z2.f0_2>() {

                @Override
                public void a() {
                    Log.d(tag, "Facebook");
                    // A cancelled login is reported as a failure with the message "cancelled".
                    notifyResult(false, "cancelled", null);
                }

                @Override
                public void b(s_2 exception) {
                    Log.e(tag, "Facebook", exception);
                    notifyResult(false, exception.getMessage(), null);
                }

                @Override
                public void onSuccess(z2.f0_2 result) {
                    setAccessToken(FacebookOAuthService.this, result.a());
                    refreshCredentials(FacebookOAuthService.this);
                    // Success requires both the access token and the user id in the rebuilt
                    // credentials to be non-null.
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
     * Static helpers called from the anonymous callbacks. They take the instance explicitly.
     */
    static void setAccessToken(FacebookOAuthService registeredActivity, a_2 accessToken) {
        registeredActivity.accessToken = accessToken;
    }

    static void refreshCredentials(FacebookOAuthService registeredActivity) {
        registeredActivity.updateCredentials();
    }
}
