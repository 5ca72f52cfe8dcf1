/*
 * Sends a form-encoded POST with optional extra headers and returns the response body as UTF-8
 * text, turning any I/O failure or non-200 status into a LanreVanException. Each call opens its
 * own HttpURLConnection, writes the body, checks the status and reads the answer, and disconnects
 * in the finally block. Response only holds that body text, and calls share nothing but the fixed
 * timeout.
 */
package com.lanrevan.sdk.http;

import android.content.Context;

import com.lanrevan.sdk.exception.LanreVanException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Form POSTs to the payment server.
 */
public class HttpClient {
    /**
     * Used for both the connect and the read timeouts, so connecting and each read wait up to 15
     * seconds; the whole call can still take longer.
     */
    private static final int TIMEOUT_MS = 15000;

    public static class Response {
        private final String body;

        Response(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }

    /**
     * Posts params, already form-encoded, to url with the given extra headers (or null); any
     * answer other than HTTP 200, or none, is a LanreVanException.
     */
    public static Response request(Context context, String url, String params,
                                   Map<String, String> headers) throws LanreVanException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // The body must be written and closed before getResponseCode, which sends the request
            // and reads the status.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(params.getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            // Only 200 passes, so a 201, a 204 or an unfollowed redirect also ends as a failure.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
            }
            try (InputStream in = conn.getInputStream()) {
                return new Response(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // A malformed URL, a timeout, a refused connection and the status exception above all
            // arrive here as IOException and come out as one exception type with the URL in its
            // message.
            throw new LanreVanException("request to " + url + " failed: " + e.getMessage(), e);
        } finally {
            // conn is still null only when the URL could not be parsed or opened, so every
            // connection made is disconnected, on the error paths too.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
