// Stand-in for the Facebook SDK's GraphResponse: the outcome of a Graph request.
package com.facebook;

public final class GraphResponse {
    private final FacebookException error;

    GraphResponse(FacebookException error) {
        this.error = error;
    }

    /** Null when the request succeeded. */
    public FacebookException getError() {
        return error;
    }
}
