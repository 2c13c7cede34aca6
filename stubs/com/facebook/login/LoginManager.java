package com.facebook.login;

import java.util.Collection;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

/**
 * Stand-in for Facebook's login manager: with no Facebook app or service,
 * a login fails and the registered callback hears the error.
 */
public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** Logs in asking for the read permissions. */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        if (callback != null) {
            callback.onError(new FacebookException("Facebook sign-in is not available"));
        }
    }

    /** Logs out. */
    public void logOut() {
    }

    /** Registers the login callback. */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }
}
