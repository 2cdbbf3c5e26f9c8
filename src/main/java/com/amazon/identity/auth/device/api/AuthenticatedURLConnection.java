/*
 * Opens a connection for a URL and lets the given AuthenticationMethod add its credentials before
 * handing the connection back.
 */
package com.amazon.identity.auth.device.api;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class AuthenticatedURLConnection {
    private AuthenticatedURLConnection() {
    }

    /**
     * @throws IOException also when the connection cannot be authenticated
     */
    public static HttpURLConnection openConnection(final URL url, final AuthenticationMethod method)
            throws IOException {
        // The cast assumes an http or https URL, and any other scheme gives a ClassCastException.
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        method.authenticate(connection);
        return connection;
    }
}
