package com.facebook;

/**
 * Stand-in for Facebook's access token; there is no current token, as no
 * one can sign in.
 */
public class AccessToken {
    private static AccessToken current;

    private final String userId;
    private final String token;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    /** The current token, null when signed out. */
    public static AccessToken getCurrentAccessToken() {
        return current;
    }


    /** The user id. */
    public String getUserId() {
        return userId;
    }

    /** The token. */
    public String getToken() {
        return token;
    }
}
