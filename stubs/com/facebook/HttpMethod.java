package com.facebook;

/**
 * Stand-in for Facebook's graph HTTP method.
 */
public enum HttpMethod {
    GET,
    POST,
    DELETE
}
