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
        Response response = OkHttpModel.init().okHttpClient.newCall(request).execute();
        String get;
        try {
            if (!response.isSuccessful()) {
                throw new Exception("Unexpected code " + response);
            }
            ResponseBody body = response.body();
            if (body == null) throw new AssertionError();
            get = body.string();
        } finally {
            response.close();
        }
        LogModel.i(TAG, "ky:" + get);
        if (!HttpModel.isJson(get)) {
            throw new Exception(get);
        }
        JSONObject jsonObject = JSONObject.parseObject(get);
        Map<String, Object> map = new HashMap<>();
        map.put("code", jsonObject.getInteger("code"));
        map.put("error", jsonObject.getString("error"));
        return map;
    }
}
