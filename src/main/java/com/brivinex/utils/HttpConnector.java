/*
 * Turns the map into a URL-encoded form, posts it to Global.serverUrl plus the relative url, and
 * returns the reply body as UTF-8 text. One shared instance comes from getInstance, and it keeps
 * no state between calls. Only Global.serverUrl is shared, and it is read anew on each post. A
 * connection or read failure, a timeout or any status other than 200 reaches the caller as an
 * IOException, and the connection is released in every case.
 */
package com.brivinex.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts form-encoded values to the telco server at Global.serverUrl.
 */
public class HttpConnector {

    /**
     * Created on the first getInstance call; the method is synchronized so two threads can't each
     * create one.
     */
    private static HttpConnector instance;

    public static synchronized HttpConnector getInstance() {
        if (instance == null)
            instance = new HttpConnector();
        return instance;
    }

    /**
     * Returns the reply's body. A failed connection or an error status throws.
     */
    public String postData(String relativeUrl, HashMap<String, String> postValues) throws IOException {
        // Pairs are joined with '&' in HashMap order, and keys and values are encoded separately,
        // so {"DemoNumber": "91 2"} posts "DemoNumber=91+2". An empty map posts an empty body.
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : postValues.entrySet()) {
            if (form.length() > 0)
                form.append('&');
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        // The url is plain concatenation, so serverUrl must end with '/' for a relative url such
        // as api/NewSession.
        HttpURLConnection connection = (HttpURLConnection) new URL(Global.serverUrl + relativeUrl).openConnection();
        try {
            // Both are in milliseconds: 10 s to connect and 30 s per read. Going past either
            // throws SocketTimeoutException, which is an IOException.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }

            int status = connection.getResponseCode();
            // Any other status, including other 2xx codes, is treated like a network failure.
            if (status != HttpURLConnection.HTTP_OK)
                throw new IOException("Server answered " + status + " for " + relativeUrl);

            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; )
                    body.write(buffer, 0, n);
            }
            return body.toString("UTF-8");
        } finally {
            // Runs after a return or a throw alike.
            connection.disconnect();
        }
    }
}
