/*
 * Sends HTTP requests through HttpURLConnection. The public overloads only choose the method,
 * headers and timeout, then pass everything to request. request rewrites the URL through
 * serverUrl, streams the optional HttpEntity body and reads the whole answer as UTF-8 text. Most
 * calls wait 60 seconds for a read and file uploads wait five minutes, while connecting is capped
 * at 15 seconds on every path. sendDebugLog stands apart and only writes to the crash log.
 */
package com.dormetia.network;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.dormetia.App;
import com.dormetia.helpers.ProgressHttpEntityWrapper;

import org.apache.http.HttpEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP calls to the app's server. Each answers the response body, also for an HTTP error status.
 * When the app preference "server_url" is set (e.g. "http://127.0.0.1:43123"), it takes the place
 * of every URL's scheme and host.
 */
public class RestUtils {
    private static final String TAG = "RestUtils";
    private static final int TIMEOUT = 60000;
    private static final int UPLOAD_TIMEOUT = 300000;

    public static String doPost(HttpEntity body, String url, String contentType) throws IOException {
        return request("POST", body, url, null, contentType, TIMEOUT);
    }

    public static String doPost(HttpEntity body, String url, String authorization, String contentType) throws IOException {
        return request("POST", body, url, authorization, contentType, TIMEOUT);
    }

    public static String doPost(HttpEntity body, String url, String authorization, String contentType, int timeoutMs) throws IOException {
        return request("POST", body, url, authorization, contentType, timeoutMs);
    }

    public static String doPut(HttpEntity body, String url, String authorization, String contentType) throws IOException {
        return request("PUT", body, url, authorization, contentType, TIMEOUT);
    }

    public static String doGet(String url, String authorization) throws IOException {
        return request("GET", null, url, authorization, null, TIMEOUT);
    }

    /**
     * Posts a multipart entity with its own content type, telling the callback how much is sent.
     */
    public static String doPostFile(HttpEntity multipart, String url, String authorization,
                                    ProgressHttpEntityWrapper.ProgressCallback callback) throws IOException {
        HttpEntity entity = new ProgressHttpEntityWrapper(multipart, callback);
        // The Content-Type header comes from the progress wrapper's entity, so callers of this
        // method pass no content type.
        return request("POST", entity, url, authorization, entity.getContentType().getValue(), UPLOAD_TIMEOUT);
    }

    /**
     * Puts a diagnostic line, with the device it comes from, in the crash log.
     */
    public static void sendDebugLog(App app, String message) {
        Crashlytics.log(Log.WARN, TAG, "[" + app.getDeviceUuid() + " " + app.getDeviceModel() + "] " + message);
    }

    private static String request(String method, HttpEntity body, String url, String authorization,
                                  String contentType, int timeoutMs) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl(url)).openConnection();
        try {
            conn.setRequestMethod(method);
            // Connecting never waits longer than 15 seconds, even for an upload whose read timeout
            // is 300000 ms. A caller passing 5000 gets 5000 for both timeouts.
            conn.setConnectTimeout(Math.min(timeoutMs, 15000));
            conn.setReadTimeout(timeoutMs);
            if (authorization != null) {
                conn.setRequestProperty("Authorization", authorization);
            }
            if (contentType != null) {
                conn.setRequestProperty("Content-Type", contentType);
            }
            if (body != null) {
                conn.setDoOutput(true);
                // A length of 0 or more is sent as a fixed Content-Length. A length of -1, meaning
                // unknown, switches to chunked transfer, where 0 selects the default chunk size.
                // In both modes the connection streams the body instead of buffering all of it
                // first.
                long length = body.getContentLength();
                if (length >= 0) {
                    conn.setFixedLengthStreamingMode(length);
                } else {
                    conn.setChunkedStreamingMode(0);
                }
                try (OutputStream out = conn.getOutputStream()) {
                    body.writeTo(out);
                }
            }
            // getResponseCode completes the request. For a status of 400 or more the body is on
            // the error stream, because getInputStream would throw there.
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            // getErrorStream is null when the server sent no error body. The call then fails with
            // the status code and message instead of returning text.
            if (in == null) {
                throw new IOException("HTTP " + code + " " + conn.getResponseMessage());
            }
            try (InputStream stream = in) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n;
                while ((n = stream.read(chunk)) > 0) {
                    buffer.write(chunk, 0, n);
                }
                // The body is always decoded as UTF-8, whatever charset the response declares.
                String response = buffer.toString("UTF-8");
                Log.d(TAG, method + " " + url + " -> " + code);
                return response;
            }
        } finally {
            // disconnect runs on every path, including when writing the body or reading the answer
            // throws.
            conn.disconnect();
        }
    }

    /**
     * The URL with the scheme and host of the "server_url" preference, or as written when that is
     * empty.
     */
    private static String serverUrl(String url) throws IOException {
        App app = App.getInstance();
        // Without an App instance, or with the preference unset, the URL is used exactly as given.
        String server = app != null ? app.getPreferenceString("server_url", "") : "";
        if (server == null || server.length() == 0) {
            return url;
        }
        return server.replaceAll("/+$", "") + new URL(url).getFile();
    }
}
