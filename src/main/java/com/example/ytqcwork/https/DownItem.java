/*
 * Keeps the local per-elevator check items in step with the server. checkItem finds which
 * requested plans already have items, deleteItem drops them, and getItem fetches fresh items and
 * stores them. getItem encrypts a JSON request with a key taken from an earlier token reply, posts
 * it with that reply's token, then decrypts the answer and hands it to insertData. insertData
 * writes every row in one transaction. Each method opens the DnDbHelper link and closes it in
 * finally, so none leaves a link open for the next.
 */
package com.example.ytqcwork.https;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.example.ytqcwork.R;
import com.example.ytqcwork.app.YTConstants;
import com.example.ytqcwork.db.DnDbHelper;
import com.example.ytqcwork.models.AESModel;
import com.example.ytqcwork.models.FormatModel;
import com.example.ytqcwork.models.HttpModel;
import com.example.ytqcwork.models.LogModel;
import com.example.ytqcwork.models.UserModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import util.NativeHandler;

/**
 * Per-elevator check items (Dn mfg_item). Each Bundle carries mfg, pre_date, kind, el_type,
 * machine_type and, when known, qc_plan. Items belong to an elevator: they are found and deleted
 * by mfg_no, as ElevatorData reads them.
 */
public class DownItem {
    private static final String TAG = "YT**DownItem";

    /**
     * Returns the bundles whose elevator already has mfg_item rows.
     */
    public static List<Bundle> checkItem(Context context, List<Bundle> bundles) {
        // The result keeps the input order and holds the same Bundle objects, not copies.
        List<Bundle> list = new ArrayList<>();
        SQLiteDatabase db = DnDbHelper.getDBHelper(context).openLink();
        try {
            for (Bundle bundle : bundles) {
                Cursor cursor = null;
                try {
                    // limit 1 is enough because only existence is asked. pre_date and kind are not
                    // compared, so any item of that elevator counts.
                    String sql = "select _id from mfg_item where mfg_no=? limit 1";
                    cursor = db.rawQuery(sql, new String[]{bundle.getString("mfg")});
                    // Zero rows leaves the bundle out. A bundle without mfg binds null and is not
                    // added.
                    if (cursor.getCount() > 0) {
                        list.add(bundle);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        } finally {
            DnDbHelper.getDBHelper(context).closeLink();
        }
        return list;
    }

    /**
     * Deletes the mfg_item rows of every bundle's elevator.
     */
    public static void deleteItem(Context context, List<Bundle> bundles) {
        // One link serves the whole loop instead of being opened per bundle.
        SQLiteDatabase db = DnDbHelper.getDBHelper(context).openLink();
        try {
            for (Bundle bundle : bundles) {
                String mfg = bundle.getString("mfg");
                LogModel.i(TAG, "delete:" + mfg);
                // This removes every item of the elevator across all pre_date and kind values, not
                // only those of the bundle's plan.
                db.execSQL("delete from mfg_item where mfg_no=?", new String[]{mfg});
            }
        } finally {
            DnDbHelper.getDBHelper(context).closeLink();
        }
    }

    /**
     * Asks HttpSettings.QC_ITEM for the items of every bundle and stores them in mfg_item. get is
     * the reply of DownApi.getToken. Network, HTTP, format and server-code failures throw.
     */
    public static void getItem(Context context, String get, List<Bundle> bundles) throws Exception {
        // get must be the JSON of the token reply. Its token authorizes the post, and its key is
        // turned into the AES key used in both directions.
        JSONObject jsonObject = JSONObject.parseObject(get);
        String token = jsonObject.getString("token");
        String tempKey = jsonObject.getString("key");
        // The server's key is not used as received. It first passes through NativeHandler, and the
        // result encrypts the request and decrypts the reply.
        String key = NativeHandler.DecryptServerData(context, tempKey);

        List<Map<String, Object>> items = new ArrayList<>();
        for (Bundle bundle : bundles) {
            Map<String, Object> item = new HashMap<>();
            item.put("mfg", bundle.getString("mfg"));
            item.put("pre_date", bundle.getString("pre_date"));
            item.put("kind", bundle.getString("kind"));
            item.put("el_type", bundle.getString("el_type"));
            item.put("machine_type", bundle.getString("machine_type"));
            // When the bundle has no qc_plan, Bundle.getString returns null and that null is what
            // goes into the map.
            item.put("qc_plan", bundle.getString(YTConstants.QC_PLAN));
            items.add(item);
        }
        Map<String, Object> map = new HashMap<>();
        // The items of all bundles travel in one request, together with the current user and a
        // timestamp.
        map.put("empl", UserModel.getUser(context));
        map.put("timestamp", FormatModel.dataFormat(4));
        map.put("items", items);

        String line = JSON.toJSONString(map);
        LogModel.i(TAG, "json:" + line);
        // The whole request JSON is encrypted with the derived key and the fixed YTConstants.IV,
        // then wrapped as the single data field of the posted body.
        String aesLine = AESModel.encrypt(line, key, YTConstants.IV);

        Map<String, Object> map2 = new HashMap<>();
        // Concatenating with "" turns a null cipher text into the text null instead of a null
        // value.
        map2.put("data", aesLine + "");
        String line2 = JSON.toJSONString(map2);
        MediaType jsonType = MediaType.parse("application/json;charset=UTF-8");
        RequestBody body = RequestBody.create(line2, jsonType);
        // The token goes into the Authorization header exactly as received, with no scheme prefix.
        Request request = new Request.Builder()
                .url(HttpSettings.QC_ITEM)
                .addHeader("Authorization", token)
                .post(body)
                .build();

        JSONObject reply = OkHttpModel.getInstance().reply(context, request);
        // getInteger returns an Integer, and unboxing it to int throws if the reply has no code
        // field.
        int code = reply.getInteger("code");
        String message = reply.getString("message");
        // Any nonzero code stops before decryption. For example, code 3 throws the server message
        // followed by ",3".
        if (code != 0) {
            throw new Exception(message + "," + code);
        }
        String decryptData = AESModel.decrypt(reply.getString("data"), key, YTConstants.IV);
        // The JSON check comes before insertData because insertData parses without checking. A
        // non-JSON result throws with the decrypted text appended.
        if (!HttpModel.isJson(decryptData)) throw new Exception(context.getString(R.string.net_data_error) + decryptData);
        insertData(context, decryptData);
    }

    /**
     * Inserts the mfg_item rows of the reply in one transaction. The old rows of each
     * (mfg_no, pre_date, kind) in the reply are deleted before its first row is inserted.
     */
    private static void insertData(Context context, String data) {
        // Rows are taken from the mfg_item array of the decrypted object, and its size bounds the
        // loop below.
        JSONArray jsonArray = JSON.parseObject(data).getJSONArray("mfg_item");
        SQLiteDatabase db = DnDbHelper.getDBHelper(context).openLink();
        try {
            // All deletes and inserts share one transaction, so a throw partway through rolls
            // everything back and the table keeps its earlier items.
            db.beginTransaction();
            try {
                // Holds the keys already cleared in this reply. Without it, the delete would run
                // before every row and remove the rows just inserted for the same plan. For three
                // rows of plan A followed by two of plan B, exactly two deletes run, one before
                // the first row of each plan.
                Set<String> cleared = new HashSet<>();
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject job = jsonArray.getJSONObject(i);
                    String mfg = job.getString("mfg_no");
                    String pre_date = job.getString("pre_date");
                    String kind = job.getString("kind");
                    // Set.add returns false for a key already seen, so the delete and the log line
                    // run once per mfg, pre_date and kind.
                    if (cleared.add(mfg + "," + pre_date + "," + kind)) {
                        db.execSQL("delete from mfg_item where mfg_no=? and pre_date=? and kind=?",
                                new String[]{mfg, pre_date, kind});
                        LogModel.i(TAG, "mfg_item," + job.toJSONString());
                    }
                    // Every value is copied as a string, even numeric-looking ones such as
                    // order_main. A field missing from a JSON row is stored as null.
                    ContentValues cv = new ContentValues();
                    cv.put("mfg_no", mfg);
                    cv.put("kind", kind);
                    cv.put("pre_date", pre_date);
                    cv.put("position", job.getString("position"));
                    cv.put("checked", job.getString("checked"));
                    cv.put("limit_lower", job.getString("limit_lower"));
                    cv.put("limit_upper", job.getString("limit_upper"));
                    cv.put("regular", job.getString("regular"));
                    cv.put("main_item", job.getString("main_item"));
                    cv.put("rank_code", job.getString("rank_code"));
                    cv.put("rank_seq", job.getString("rank_seq"));
                    cv.put("item_code", job.getString("item_code"));
                    cv.put("subitem", job.getString("subitem"));
                    cv.put("para", job.getString("para"));
                    cv.put("rank_depart", job.getString("rank_depart"));
                    cv.put("rank_level", job.getString("rank_level"));
                    cv.put("remark", job.getString("remark"));
                    cv.put("order_main", job.getString("order_main"));
                    cv.put("order_sub", job.getString("order_sub"));
                    cv.put("el_type", job.getString("el_type"));
                    cv.put("need_photo1", job.getString("need_photo1"));
                    cv.put("need_photo2", job.getString("need_photo2"));
                    db.insert("mfg_item", null, cv);
                }
                LogModel.i(TAG, "mfg_item:" + jsonArray.size());
                // Success is marked only after the last row, so endTransaction commits either
                // every row or none.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            // Closing the link sits outside the transaction's finally, so it runs after the commit
            // or rollback.
            DnDbHelper.getDBHelper(context).closeLink();
        }
    }
}
