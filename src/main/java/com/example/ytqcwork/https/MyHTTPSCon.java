/*
 * Builds a URL-encoded UTF-8 form from a parameter map, posts it over a fresh HttpURLConnection
 * with LOAD_TIME-second timeouts, and returns the trimmed reply text. Any status other than 200
 * throws. Each call opens and disconnects its own connection, so an instance keeps only the target
 * URL and can be reused.
 */
package com.example.ytqcwork.https;

import com.example.ytqcwork.app.YTConstants;
import com.example.ytqcwork.models.LogModel;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Form POST (x-www-form-urlencoded, UTF-8) to the legacy user endpoint. HttpURLConnection serves
 * both http and https URLs.
 */
public class MyHTTPSCon {
    private static final String TAG = "YT**MyHTTPSCon";
    private final String url;

    public MyHTTPSCon(String url) {
        this.url = url;
    }

    /**
     * Sends params and returns the reply body, trimmed. A non-200 reply throws.
     */
    public String HttpsPost(HashMap<String, Object> params) throws Exception {
        StringBuilder sb = new StringBuilder();
        // HashMap order is not fixed, so parameters may appear in any order in the body. A null
        // value is sent as the text "null" by String.valueOf, and URLEncoder turns a space into
        // "+".
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (sb.length() > 0) sb.append("&");
            sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            sb.append("=");
            sb.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        // The body is turned into bytes before connecting because setFixedLengthStreamingMode must
        // be given the exact length before getOutputStream is called.
        byte[] body = sb.toString().getBytes("UTF-8");

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            // LOAD_TIME is in seconds, but these setters take milliseconds.
            conn.setConnectTimeout(YTConstants.LOAD_TIME * 1000);
            conn.setReadTimeout(YTConstants.LOAD_TIME * 1000);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream os = conn.getOutputStream();
            try {
                os.write(body);
                os.flush();
            } finally {
                os.close();
            }
            int code = conn.getResponseCode();
            // Only 200 counts; another 2xx such as 204 throws too, and the body is then not read.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new Exception("Unexpected code " + code + " " + url);
            }
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                byte[] buf = new byte[1024];
                int len;
                while ((len = is.read(buf)) != -1) {
                    bos.write(buf, 0, len);
                }
            } finally {
                is.close();
            }
            String result = bos.toString("UTF-8").trim();
            LogModel.i(TAG, "result:" + result);
            return result;
        } finally {
            conn.disconnect();
        }
    }
}
