package com.facebook;

/**
 * Stand-in for Facebook's SDK exception.
 */
public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
