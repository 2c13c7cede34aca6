package com.facebook.login;

import com.facebook.AccessToken;

/**
 * Stand-in for Facebook's login result.
 */
public class LoginResult {
    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    /** The token got. */
    public AccessToken getAccessToken() {
        return accessToken;
    }
}
