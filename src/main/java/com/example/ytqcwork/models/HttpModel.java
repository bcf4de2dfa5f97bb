/*
 * Small checks used around network calls: whether reply text parses as JSON, and whether the
 * device has a connected network.
 */
package com.example.ytqcwork.models;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

public class HttpModel {

    private static final String TAG = "YT**HttpModel";

    /**
     * True when the text is a JSON object or array that fastjson parses.
     */
    public static boolean isJson(String text) {
        if (TextUtils.isEmpty(text)) return false;
        String s = text.trim();
        try {
            // Only text starting with a bracket is parsed; "ok" or a number returns false without
            // a parse attempt.
            if (s.startsWith("{")) {
                JSON.parseObject(s);
                return true;
            }
            if (s.startsWith("[")) {
                JSON.parseArray(s);
                return true;
            }
        } catch (Exception e) {
            LogModel.i(TAG, "isJson:" + e);
        }
        return false;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        // True only means an active network is connected, not that the server answers.
        return info != null && info.isConnected();
    }
}
