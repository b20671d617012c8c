/*
 * Opens a connection for the URL and casts it to HttpURLConnection, so only http or https URLs
 * work.
 */
package com.belraria.oasis.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens HTTP connections.
 */
public class HttpHelper {
    public static HttpURLConnection getConnection(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }
}
