package com.facebook;

/**
 * Stand-in for Facebook's graph response: an error message, or none.
 */
public class GraphResponse {
    private final String error;

    public GraphResponse(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
