/*
 * Builds a GET to the KY endpoint with the employee as a query parameter, runs it on the calling
 * thread through the shared OkHttpClient, and turns the JSON reply into a two-entry map.
 */
package com.example.ytqcwork.models;

import com.alibaba.fastjson.JSONObject;
import com.example.ytqcwork.https.HttpSettings;
import com.example.ytqcwork.https.OkHttpModel;

import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 快检(KY)每日检查: asks HttpSettings.KY whether the employee may log in today.
 */
public class KyModel {
    private static final String TAG = "YT**KyModel";

    /**
     * GET KY?empl=user. Returns "code" (Integer: 0 pass, 1 upload needed, other = refused) and
     * "error" (String, the server's text). Network, HTTP and format failures throw.
     */
    public static Map<String, Object> getResult(String user) throws Exception {
        HttpUrl httpUrl = HttpUrl.get(HttpSettings.KY).newBuilder()
                .addQueryParameter("empl", user)
                .build();
        Request request = new Request.Builder().url(httpUrl).get().build();
        Response response = OkHttpModel.getInstance().okHttpClient.newCall(request).execute();
        String text;
        try {
            if (!response.isSuccessful()) {
                throw new Exception("Unexpected code " + response);
            }
            ResponseBody body = response.body();
            if (body == null) throw new AssertionError();
            text = body.string();
        } finally {
            // The body is read into text before the response is closed here, so the parsing below
            // needs no open connection.
            response.close();
        }
        LogModel.i(TAG, "ky:" + text);
        if (!HttpModel.isJson(text)) {
            // A non-JSON body becomes the exception message itself, so the caller can show what
            // the server sent.
            throw new Exception(text);
        }
        JSONObject jsonObject = JSONObject.parseObject(text);
        Map<String, Object> map = new HashMap<>();
        // getInteger returns null when the key is missing, so the map's code entry can be null.
        map.put("code", jsonObject.getInteger("code"));
        map.put("error", jsonObject.getString("error"));
        return map;
    }
}
