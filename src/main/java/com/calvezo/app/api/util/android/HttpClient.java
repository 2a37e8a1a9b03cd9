/*
 * Sends GET or form-encoded POST requests and returns the response body as UTF-8 text. Both entry
 * points go through request, where a null body means GET and any other body, even an empty one,
 * means POST. Each call opens its own connection and disconnects it when done.
 */
package com.calvezo.app.api.util.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP over HttpURLConnection. A status of 400 or more throws an IOException.
 */
public class HttpClient {

    /**
     * Milliseconds, used for both the connect and the read timeout.
     */
    private static final int TIMEOUT = 15000;

    public static String get(String url) throws IOException {
        return request(url, null);
    }

    public static String post(String url, String body) throws IOException {
        // A null body is turned into an empty one, so post always sends a POST.
        return request(url, body == null ? "" : body);
    }

    private static String request(String url, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(getHttpConnectionString(url)).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(body.getBytes("UTF-8"));
                os.close();
            }
            // Reading the code sends the request; at 400 or above the body is never read.
            int code = conn.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = is.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            is.close();
            return out.toString("UTF-8");
        } finally {
            // Runs after success and after any exception.
            conn.disconnect();
        }
    }

    /**
     * Trims the address and adds "http://" when it has no scheme.
     */
    public static String getHttpConnectionString(String url) {
        String result = url.trim();
        if (!result.contains("://")) {
            result = "http://" + result;
        }
        return result;
    }
}
