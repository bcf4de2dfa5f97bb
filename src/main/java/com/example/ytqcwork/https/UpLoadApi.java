/*
 * Turns the locally stored rows for a batch of records into one encrypted upload, then deletes the
 * rows the server confirms. uploadData enriches each caller Bundle from the checked_rst table
 * through getMfgData. It then runs one reader per child table on a single open database handle and
 * nests each non-empty result list under its own JSON key. upload fetches a token and an encrypted
 * AES key, encrypts the whole JSON, posts it, checks both the HTTP status and the body's code, and
 * decrypts the reply. deleteData then removes the rows the reply marks with r equal to 1, all in
 * one transaction. The readers that handle photo or file columns also insert each full path into
 * the up_picture table as a side effect of building the payload.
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
import com.example.ytqcwork.db.UpDbHelper;
import com.example.ytqcwork.models.AESModel;
import com.example.ytqcwork.models.FormatModel;
import com.example.ytqcwork.models.HttpModel;
import com.example.ytqcwork.models.LogModel;
import com.example.ytqcwork.models.UserModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import util.NativeHandler;

/**
 * Stateless apart from the Context, so one instance can serve repeated uploads. Each run performs
 * network I/O through a synchronous OkHttp call, so callers must invoke uploadData off the Android
 * main thread, or the platform rejects the request.
 */
public class UpLoadApi {
    private final static String TAG = "YT**UpLoadApi";
    /**
     * Used to look up the current user, reach the UpDbHelper singleton, resolve string resources
     * for error messages, and fetch the upload token.
     */
    private final Context context;

    public UpLoadApi(Context context) {
        this.context = context;
    }


    /**
     * Builds the payload {empl, timestamp, field: [...]} with one field map per input Bundle, in
     * list order, and sends it. It returns normally only when the server answers with code 0 and
     * the confirmed rows have been deleted; network, HTTP, format and server errors all surface as
     * Exception. An empty list still produces and posts a payload with an empty field array.
     */
    public void uploadData(List<Bundle> mfgDatas) throws Exception {
        // The header keys sit beside field in one map, so the server receives a single flat JSON
        // object.
        HashMap<String, Object> obj = new HashMap<>();
        obj.put("empl", UserModel.getUser(context));
        obj.put("timestamp", FormatModel.dataFormat(4));

        List<Map<String, Object>> fields = new ArrayList<>();
        // The handle is opened once here and passed to every child reader, so all of their queries
        // and their up_picture inserts go through the same connection. It is released in the
        // finally below even when a reader throws.
        SQLiteDatabase up = UpDbHelper.getDBHelper(context).openLink();
        try {
            // Each input Bundle must carry mfg, pre_date and kind. Those three values are the
            // filter for getMfgData and for every child reader.
            for (int i = 0; i < mfgDatas.size(); i++) {
                Map<String, Object> field = new HashMap<>();
                Bundle dataBundle = mfgDatas.get(i);

                // This call must come before the puts below, because it copies key_no, score,
                // sheet_no, sheet_no_seq, app_key_no, result and _id into the same Bundle object
                // it returns. The caller's list element is therefore changed in place. If no
                // checked_rst row matches, those keys are never set and the puts below store null.
                dataBundle = getMfgData(context, dataBundle);

                field.put("mfg_no", dataBundle.getString("mfg"));
                field.put("_id", dataBundle.getString("_id"));
                // The outgoing names differ from the Bundle keys. pre_date is sent as due_date,
                // kind as sch_code and result as checked_rst.
                field.put("due_date", dataBundle.getString("pre_date"));
                field.put("sch_code", dataBundle.getString("kind"));

                field.put("key_no", dataBundle.getString("key_no"));
                field.put("score", dataBundle.getString("score"));
                field.put("sheet_no", dataBundle.getString("sheet_no"));
                field.put("sheet_no_seq", dataBundle.getString("sheet_no_seq"));
                field.put("app_key_no", dataBundle.getString("app_key_no"));
                field.put("checked_rst", dataBundle.getString("result"));


                // The same pattern repeats for every child table. The reader returns a list that
                // may be empty, and the key is added only when the list has at least one row. A
                // record with no stored sign rows therefore has no otheritem key at all, rather
                // than an empty array.
                List<Map<String, Object>> tempSign = getSign(up, dataBundle);
                if (tempSign != null && tempSign.size() > 0) {
                    field.put("otheritem", tempSign);
                }

                List<Map<String, Object>> tempRemedy = getRemedy(up, dataBundle);
                if (tempRemedy != null && tempRemedy.size() > 0) {
                    field.put("spe_main", tempRemedy);
                }

                List<Map<String, Object>> tempRemedyAdd = getRemedyAdd(up, dataBundle);
                if (tempRemedyAdd != null && tempRemedyAdd.size() > 0) {
                    field.put("spe_main_add", tempRemedyAdd);
                }

                List<Map<String, Object>> tempLastCheck = getLastCheck(up, dataBundle);
                if (tempLastCheck != null && tempLastCheck.size() > 0) {
                    field.put("last_check_record", tempLastCheck);
                }

                List<Map<String, Object>> tempPartChange = getPartChange(up, dataBundle);
                if (tempPartChange != null && tempPartChange.size() > 0) {
                    field.put("part_change_detail_table", tempPartChange);
                }

                List<Map<String, Object>> tempSheetExcel = getSheetExcel(up, dataBundle);
                if (tempSheetExcel != null && tempSheetExcel.size() > 0) {
                    // The related-record list is written to the log before it is attached. No
                    // other child list is logged on its own.
                    LogModel.i(TAG, tempSheetExcel.toString());
                    field.put("check_related_record_table", tempSheetExcel);
                }

                // The check_table key is filled from the local table check_table_01. The
                // check_table_add key reads a table of the same name.
                List<Map<String, Object>> tempCheckTab = getCheckTab(up, dataBundle);
                if (tempCheckTab != null && tempCheckTab.size() > 0) {
                    field.put("check_table", tempCheckTab);
                }

                List<Map<String, Object>> tempCheckTabAdd = getCheckTabAdd(up, dataBundle);
                if (tempCheckTabAdd != null && tempCheckTabAdd.size() > 0) {
                    field.put("check_table_add", tempCheckTabAdd);
                }

                List<Map<String, Object>> tempBalance = getBalance(up, dataBundle);
                if (tempBalance != null && tempBalance.size() > 0) {
                    field.put("pingheng_electricity", tempBalance);
                }

                List<Map<String, Object>> tempPCBData = getPCBData(up, dataBundle);
                if (tempPCBData != null && tempPCBData.size() > 0) {
                    field.put("pcb_version", tempPCBData);
                }

                List<Map<String, Object>> tempShaftData = getShaftData(up, dataBundle);
                if (tempShaftData != null && tempShaftData.size() > 0) {
                    field.put("jingdao_structure", tempShaftData);
                }

                List<Map<String, Object>> tempReasonData = getReasonData(up, dataBundle);
                if (tempReasonData != null && tempReasonData.size() > 0) {
                    field.put("unqualified_reason", tempReasonData);
                }

                List<Map<String, Object>> tempQuestion = getQuestion(up, dataBundle);
                if (tempQuestion != null && tempQuestion.size() > 0) {
                    field.put("discovery_content", tempQuestion);
                }

                // The field map is appended only after all thirteen readers have run. An exception
                // from any reader leaves fields incomplete and aborts the whole upload.
                fields.add(field);
            }
        } finally {
            // Runs on both the normal and the exception path, so the link opened above is always
            // released before any network work begins.
            UpDbHelper.getDBHelper(context).closeLink();
        }
        obj.put("field", fields);

        // Serialization uses fastjson on the nested HashMap and ArrayList structure. Map key order
        // in the JSON follows HashMap iteration, not insertion order.
        String json = JSON.toJSONString(obj);
        LogModel.i(TAG, "json:" + json);
        // The full plaintext JSON was logged just above. upload then encrypts the same string and
        // sends it, and any exception from it propagates unchanged to the caller.
        upload(context, json);
    }

    //Post
    private void upload(Context context, String json) throws Exception {
        // DownApi.getToken returns a JSON body. Only its token and key fields are used here, and a
        // body without them yields null values that fail in the steps below.
        String token_body = DownApi.getToken(context);
        JSONObject object = JSONObject.parseObject(token_body);
        String token = object.getString("token");
        String aes_key = object.getString("key");

        // The server sends the AES key in encrypted form. It is decrypted by native code before
        // use, and the result is kept for both encrypting the request and decrypting the reply.
        aes_key = NativeHandler.DecryptServerData(context, aes_key);
        // Uses the same fixed YTConstants.IV for the request here and for the reply further down.
        // The server must therefore use the matching key and IV.
        String encrypt = AESModel.encrypt(json, aes_key, YTConstants.IV);

        HashMap<String, Object> send = new HashMap<>();
        // Concatenating with "" converts a null result into the four-character text null, so data
        // is always a string in the JSON wrapper.
        send.put("data", "" + encrypt);
        String sendJson = JSON.toJSONString(send);

        MediaType jsonType = MediaType.parse("application/json;charset=UTF-8");
        // RequestBody.create(String, MediaType) is the OkHttp 4 argument order. The body is the
        // wrapper {"data": "<ciphertext>"}, not the plain JSON.
        RequestBody body = RequestBody.create(sendJson, jsonType);

        // The token goes into the Authorization header exactly as received, with no scheme prefix
        // added here.
        Request request = new Request.Builder().url(HttpSettings.QC_UPLOAD).addHeader("Authorization", token).post(body).build();
        Response response = null;
        try {
            Call call = OkHttpModel.getInstance().okHttpClient.newCall(request);
            // execute blocks the calling thread until the response headers arrive or an
            // IOException is thrown.
            response = call.execute();

        } catch (IOException e) {
            LogModel.printLog(TAG, e);
            // Wraps the I/O failure with a localized retry message plus the original message, and
            // logs it first. At this point response is still null and there is nothing to close.
            throw new Exception(context.getString(R.string.net_error_retry)+e.getMessage());
        }

        // Any status outside 200 to 299 closes the response before throwing. The message includes
        // the Response's string form, which carries the code and URL.
        if (!response.isSuccessful()) {
            response.close();
            throw new Exception(context.getString(R.string.net_error_retry)+"Unexpected code " + response);
        }

        ResponseBody responseBody = response.body();
        // string reads the whole body into memory. After the close calls below, neither the body
        // nor the response is touched again.
        String getData = responseBody.string();
        responseBody.close();
        response.close();

        // Rejects a reply body that is not JSON, such as an HTML error page, and puts the raw text
        // in the exception message.
        if (!HttpModel.isJson(getData)) {
            throw new Exception(context.getString(R.string.net_data_error)+getData);
        }

        JSONObject responseJson = JSONObject.parseObject(getData);
        // code is read as Integer and unboxed into int, so a reply without a code field throws
        // instead of counting as success.
        int code = responseJson.getInteger("code");
        String message = responseJson.getString("message");
        // Any non-zero code counts as a server rejection. The exception text is the server message
        // followed by a comma and the code, for example message "bad" with code 3 gives "bad,3".
        // Nothing is deleted locally in this case.
        if (code != 0) {
            LogModel.i(TAG, "message:" + message);
            throw new Exception(message + "," + code);
        }

        String data = responseJson.getString("data");
        // The reply's data field is ciphertext made with the same key and IV as the request. Once
        // decrypted, it should be the JSON array that deleteData parses.
        String decryptData = AESModel.decrypt(data, aes_key, YTConstants.IV);
        // After logging, the decrypted array goes to deleteData. This is the only place confirmed
        // rows are removed, so the local data survives any earlier failure and can be uploaded
        // again.
        LogModel.i(TAG, "decryptData:" + decryptData);
        //上传完成后，删除服务器确认的数据
        deleteData(context, decryptData);
    }

    /**
     * Looks up the checked_rst row for the Bundle's mfg, pre_date and kind and copies seven of its
     * columns into the Bundle. The check_result column is stored under the Bundle key result. It
     * opens and closes its own link rather than taking a handle as a parameter.
     */
    private static Bundle getMfgData(Context context, Bundle dataBundle) {
        Cursor cursor = null;
        try {

            String mfg = dataBundle.getString("mfg");
            String pre_date = dataBundle.getString("pre_date");
            String kind = dataBundle.getString("kind");

            SQLiteDatabase sql = UpDbHelper.getDBHelper(context).openLink();
            // The selection is bound through ? placeholders, so the values are passed as arguments
            // and are not spliced into the SQL text. rawQuery binds the arguments as strings.
            String sql_plan = "select * from 'checked_rst' where  mfg=? and pre_date=? and kind=?";
            cursor = sql.rawQuery(sql_plan, new String[]{mfg, pre_date, kind});

            // When there are several matches, only the first row returned is used, and SQLite
            // gives no order without ORDER BY. With no match the Bundle comes back unchanged.
            if (cursor.getCount() > 0) {
                int index_id = cursor.getColumnIndex("_id");
                int index_key_no = cursor.getColumnIndex("key_no");
                int index_sheet_no_seq = cursor.getColumnIndex("sheet_no_seq");
                int index_sheet_no = cursor.getColumnIndex("sheet_no");
                int index_app_key_no = cursor.getColumnIndex("app_key_no");
                int index_score = cursor.getColumnIndex("score");
                int index_check_result = cursor.getColumnIndex("check_result");

                if (cursor.moveToFirst()) {
                    dataBundle.putString("key_no", cursor.getString(index_key_no));
                    dataBundle.putString("score", cursor.getString(index_score));
                    dataBundle.putString("sheet_no", cursor.getString(index_sheet_no));
                    dataBundle.putString("sheet_no_seq", cursor.getString(index_sheet_no_seq));
                    dataBundle.putString("app_key_no", cursor.getString(index_app_key_no));
                    dataBundle.putString("result", cursor.getString(index_check_result));
                    // All values are read with getString, so numeric columns such as _id arrive as
                    // their text form, for example 17 becomes "17".
                    dataBundle.putString("_id", cursor.getString(index_id));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // The cursor is closed before the link is released, and both happen even if the query
            // throws.
            UpDbHelper.getDBHelper(context).closeLink();
        }

        return dataBundle;
    }

    /**
     * Reads the otheritem rows for the record that still have upload_flag 0 and maps each one to a
     * row map under the outgoing keys. The item_value column holds a file path. Only its last path
     * segment goes into the payload, while the full path is queued in up_picture.
     */
    private static List<Map<String, Object>> getSign(SQLiteDatabase up, Bundle dataBundle) {
        String idKey = "_id";
        String itemNameKey = "item_name";
        String itemValueKey = "item_value";

        String ckdateKey = "ckdate";
        String ckresultKey = "ckresult";
        String cktypeKey = "cktype";
        String remarkKey = "remark";

        String mfg = dataBundle.getString("mfg");
        String kind = dataBundle.getString("kind");
        String pre_date = dataBundle.getString("pre_date");

        List<Map<String, Object>> sign = new ArrayList<>();

        Cursor cursor = null;
        try {
            String sel = "select * from 'otheritem' where mfg=?and kind=? and pre_date=?and upload_flag=?";
            // The fourth argument "0" limits the result to rows with upload_flag 0. Rows with any
            // other flag value are left out of the upload.
            cursor = up.rawQuery(sel, new String[]{mfg, kind, pre_date, "0"});

            // Column indexes are looked up once, before the loop, and reused for every row.
            int index_id = cursor.getColumnIndex("_id");
            int index_item_name = cursor.getColumnIndex(itemNameKey);
            int index_item_value = cursor.getColumnIndex(itemValueKey);
            int index_ckresult = cursor.getColumnIndex(ckresultKey);
            int index_remark = cursor.getColumnIndex(remarkKey);
            int index_cktype = cursor.getColumnIndex(cktypeKey);
            int index_check_time = cursor.getColumnIndex(ckdateKey);

            // moveToNext starts from the position before the first row, so the loop visits every
            // row exactly once, beginning with the first.
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Map<String, Object> signMap = new HashMap<>();
                    signMap.put(idKey, cursor.getString(index_id));
                    // Adding "" turns a NULL column into the text null rather than a JSON null.
                    // The _id and item_name values are stored without it, so they stay null.
                    signMap.put(ckresultKey, cursor.getString(index_ckresult) + "");
                    signMap.put(ckdateKey, "" + cursor.getString(index_check_time));
                    signMap.put(remarkKey, "" + cursor.getString(index_remark));
                    signMap.put(cktypeKey, "" + cursor.getString(index_cktype));

                    //把图片文件名放到返回参数中，并把图片文件添加到上传数据库
                    String file_name = cursor.getString(index_item_value);
                    // Only the part after the last slash is sent. For example, /storage/pics/a.jpg
                    // has its last slash at index 13, so substring(14) gives a.jpg. A path with no
                    // slash gives lastIndexOf -1, so substring(0) sends the whole string.
                    if (file_name != null && file_name.length() > 0) {
                        signMap.put(itemValueKey, file_name.substring(file_name.lastIndexOf("/") + 1));
                        ContentValues cv = new ContentValues();
                        cv.put("file_name", file_name);
                        // The full local path is inserted into up_picture every time this runs,
                        // with no check for an existing row. Uploading the same record twice
                        // therefore adds the path twice. The insert return value is not checked.
                        up.insert("up_picture", null, cv);
                    } else {
                        // A NULL or empty path is sent as an empty string, and nothing is queued.
                        signMap.put(itemValueKey, "");
                    }

                    signMap.put(itemNameKey, cursor.getString(index_item_name));
                    sign.add(signMap);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return sign;
    }

    /**
     * Reads the spe_main rows for the record that still have upload_flag 0 and renames their
     * columns to the outgoing keys. Up to two photo paths per row are reduced to file names, and
     * each non-empty one is queued in up_picture.
     */
    private static List<Map<String, Object>> getRemedy(SQLiteDatabase up, Bundle dataBundle) {
        String idKey = "_id";

        String mfg = dataBundle.getString("mfg");
        String kind = dataBundle.getString("kind");
        String pre_date = dataBundle.getString("pre_date");

        List<Map<String, Object>> remedy = new ArrayList<>();

        Cursor cursor = null;
        try {
            String sel = "select * from 'spe_main' where mfg=?and kind=? and pre_date=?and upload_flag=?";
            cursor = up.rawQuery(sel, new String[]{mfg, kind, pre_date, "0"});

            int index_id = cursor.getColumnIndex("_id");
            int index_code = cursor.getColumnIndex("code");
            int index_bad_code = cursor.getColumnIndex("bad_code");
            int index_unit = cursor.getColumnIndex("unit");
            int index_grade = cursor.getColumnIndex("grade");
            int index_state = cursor.getColumnIndex("state");
            int index_photo1 = cursor.getColumnIndex("photo1");
            int index_photo2 = cursor.getColumnIndex("photo2");
            int index_remark = cursor.getColumnIndex("remark");
            int index_check_time = cursor.getColumnIndex("check_time");
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Map<String, Object> remedyMap = new HashMap<>();
                    // _id stays as returned by the cursor, while every other value is forced to a
                    // string with "", so a NULL column becomes the text null.
                    remedyMap.put(idKey, cursor.getString(index_id));
                    remedyMap.put("duiceCode", cursor.getString(index_code) + "");
                    remedyMap.put("buliangCode", "" + cursor.getString(index_bad_code));
                    remedyMap.put("zerenLevel", "" + cursor.getString(index_grade));
                    remedyMap.put("zerenUnit", "" + cursor.getString(index_unit));
                    remedyMap.put("duiceState", "" + cursor.getString(index_state));

                    String photo1 = cursor.getString(index_photo1);
                    String photo2 = cursor.getString(index_photo2);

                    // Each photo column is handled separately. A row with only photo2 set sends an
                    // empty zhaopian1 and queues just one path.
                    if (photo1 != null && photo1.length() > 0) {
                        remedyMap.put("zhaopian1", photo1.substring(photo1.lastIndexOf("/") + 1));
                        ContentValues cv = new ContentValues();
                        cv.put("file_name", photo1);
                        up.insert("up_picture", null, cv);
                    } else {
                        remedyMap.put("zhaopian1", "");
                    }

                    if (photo2 != null && photo2.length() > 0) {
                        remedyMap.put("zhaopian2", photo2.substring(photo2.lastIndexOf("/") + 1));
                        ContentValues cv = new ContentValues();
                        cv.put("file_name", photo2);
                        up.insert("up_picture", null, cv);
                    } else {
                        remedyMap.put("zhaopian2", "");
                    }

                    remedyMap.put("beizhu", "" + cursor.getString(index_remark));
                    remedyMap.put("checkTime", "" + cursor.getString(index_check_time));
                    remedy.add(remedyMap);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return remedy;
    }

    /**
     * Same mapping as getRemedy, but it reads spe_main_add and also sends the content column as
     * duiceContent.
     */
    private static List<Map<String, Object>> getRemedyAdd(SQLiteDatabase up, Bundle dataBundle) {
        String idKey = "_id";

        String mfg = dataBundle.getString("mfg");
        String kind = dataBundle.getString("kind");
        String pre_date = dataBundle.getString("pre_date");

        List<Map<String, Object>> remedy = new ArrayList<>();

        Cursor cursor = null;
        try {
            // The same upload_flag 0 filter applies here as in the other readers, so only rows not
            // yet uploaded are returned.
            String sel = "select * from 'spe_main_add' where  mfg =? and kind=? and pre_date=?and upload_flag=?";
            cursor = up.rawQuery(sel, new String[]{mfg, kind, pre_date, "0"});

            int index_id = cursor.getColumnIndex("_id");
            int index_code = cursor.getColumnIndex("code");
            int index_bad_code = cursor.getColumnIndex("bad_code");
            int index_content = cursor.getColumnIndex("content");
            int index_unit = cursor.getColumnIndex("unit");
            int index_grade = cursor.getColumnIndex("grade");
            int index_state = cursor.getColumnIndex("state");
            int index_photo1 = cursor.getColumnIndex("photo1");
            int index_photo2 = cursor.getColumnIndex("photo2");
            int index_remark = cursor.getColumnIndex("remark");
            int index_check_time = cursor.getColumnIndex("check_time");
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Map<String, Object> remedyMap = new HashMap<>();
                    remedyMap.put(idKey, cursor.getString(index_id));
                    remedyMap.put("duiceCode", "" + cursor.getString(index_code));
                    remedyMap.put("buliangCode", "" + cursor.getString(index_bad_code));
                    remedyMap.put("duiceContent", "" + cursor.getString(index_content));
                    remedyMap.put("zerenLevel", "" + cursor.getString(index_grade));
                    remedyMap.put("zerenUnit", "" + cursor.getString(index_unit));
                    remedyMap.put("duiceState", "" + cursor.getString(index_state));

                    String photo1 = cursor.getString(index_photo1);
                    String photo2 = cursor.getString(index_photo2);

                    if (photo1 != null && photo1.length() > 0) {
                        remedyMap.put("zhaopian1", photo1.substring(photo1.lastIndexOf("/") + 1));
                        ContentValues cv = new ContentValues();
                        cv.put("file_name", photo1);
                        up.insert("up_picture", null, cv);
                    } else {
                        remedyMap.put("zhaopian1", "");
                    }

                    if (photo2 != null && photo2.length() > 0) {
                        remedyMap.put("zhaopian2", photo2.substring(photo2.lastIndexOf("/") + 1));
                        ContentValues cv = new ContentValues();
                        cv.put("file_name", photo2);
                        up.insert("up_picture", null, cv);
                    } else {
                        remedyMap.put("zhaopian2", "");
                    }
                    remedyMap.put("beizhu", "" + cursor.getString(index_remark));
                    remedyMap.put("checkTime", "" + cursor.getString(index_check_time));
                    remedy.add(remedyMap);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return remedy;
    }

    /**
     * Reads the last_check_record rows for the record that still have upload_flag 0. These rows
     * carry no photo columns, so nothing is queued in up_picture here.
     */
    private List<Map<String, Object>> getLastCheck(SQLiteDatabase up, Bundle dataBundle) {
        String mfg = dataBundle.getString("mfg");
        String kind = dataBundle.getString("kind");
        String pre_date = dataBundle.getString("pre_date");

        List<Map<String, Object>> last_check = new ArrayList<>();

        Cursor cursor = null;
        try {
            String sel = "select * from 'last_check_record'where mfg=?and kind=? and pre_date=?and upload_flag=?";
            cursor = up.rawQuery(sel, new String[]{mfg, kind, pre_date, "0"});

            int index_id = cursor.getColumnIndex("_id");
            int index_bad_code = cursor.getColumnIndex("bad_code");
            int index_bad_content = cursor.getColumnIndex("bad_content");
            int index_result = cursor.getColumnIndex("result");
            int index_data = cursor.getColumnIndex("data");
            int index_last_data = cursor.getColumnIndex("last_data");
            int index_last_check_time = cursor.getColumnIndex("last_check_time");
            int index_remark = cursor.getColumnIndex("remark");
            int index_check_time = cursor.getColumnIndex("check_time");
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Map<String, Object> lastMap = new HashMap<>();
                    lastMap.put("_id", cursor.getString(index_id));
                    lastMap.put("buliangCode", "" + cursor.getString(index_bad_code));
                    lastMap.put("buliangContent", "" + cursor.getString(index_bad_content));
                    // The result column is sent as thisConfirmResult and data as thisData, next to
                    // lastData and lastCheckTime from the earlier check.
                    lastMap.put("thisConfirmResult", "" + cursor.getString(index_result));
                    lastMap.put("thisData", "" + cursor.getString(index_data));
                    lastMap.put("lastData", "" + cursor.getString(index_last_data));
                    lastMap.put("lastCheckTime", "" + cursor.getString(index_last_check_time));

                    lastMap.put("beizhu", "" + cursor.getString(index_remark));
                    lastMap.put("checkTime", "" + cursor.getString(index_check_time));
                    last_check.add(lastMap);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return last_check;
    }

    /**
     * Reads the part_change_detail_table rows for the record that still have upload_flag 0. Each
     * row becomes a map of part, quantity and date fields, plus two photo names whose non-empty
     * full paths are queued in up_picture.
     */
    private List<Map<String, Object>> getPartChange(SQLiteDatabase up, Bundle dataBundle) {
        String idKey = "_id";
        String unitKey = "unit";
        String photo1Key = "zhaopian1";
        String photo2Key = "zhaopian2";

        String mfg = dataBundle.getString("mfg");
        String kind = dataBundle.getString("kind");
        String pre_date = dataBundle.getString("pre_date");

        List<Map<String, Object>> part_change = new ArrayList<>();

        Cursor cursor = null;
        try {
            String sel = "select * from 'part_change_detail_table' where mfg=?and kind=? and pre_date=?and upload_flag=?";
            cursor = up.rawQuery(sel, new String[]{mfg, kind, pre_date, "0"});
            int index_id = cursor.getColumnIndex("_id");
            int index_another_coder = cursor.getColumnIndex("another_coder");
            int index_material_no = cursor.getColumnIndex("material_no");
            int index_amount = cursor.getColumnIndex("amount");
            int index_unit = cursor.getColumnIndex("unit");
            int index_product_name = cursor.getColumnIndex("product_name");
            int index_specifications = cursor.getColumnIndex("specifications");
            int index_safety_coder = cursor.getColumnIndex("safety_coder");
            int index_apply_date = cursor.getColumnIndex("apply_date");
            int index_delivery_date = cursor.getColumnIndex("delivery_date");
            int index_photo1 = cursor.getColumnIndex("photo1");
            int index_photo2 = cursor.getColumnIndex("photo2");
            int index_remark = cursor.getColumnIndex("remark");
            int index_check_time = cursor.getColumnIndex("check_time");

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Map<String, Object> changeMap = new HashMap<>();
                    changeMap.put(idKey, cursor.getString(index_id));
                    changeMap.put("anotherPartNo", "" + cursor.getString(index_another_coder));
                    changeMap.put("materialNo", "" + cursor.getString(index_material_no));
                    // mfg is taken from the Bundle, not from the cursor, so every row carries the
                    // same value as the query filter.
                    changeMap.put("mfg", "" + mfg);
                    changeMap.put("number", "" + cursor.getString(index_amount));

                    changeMap.put(unitKey, "" + cursor.getString(index_unit));

                    changeMap.put("productName", "" + cursor.getString(index_product_name));
                    changeMap.put("specifications", "" + cursor.getString(index_specifications));
                    changeMap.put("safetPartCode", "" + cursor.getString(index_safety_coder));
                    changeMap.put("dateOfApplication", "" + cursor.getString(index_apply_date));
                    changeMap.put("deliveryDate", "" + cursor.getString(index_delivery_date));

                    // Both photo keys are first set to the raw column text. The blocks below
                    // overwrite a key with the bare file name only when the path is non-empty. A
                    // NULL column therefore stays as the text null, and an empty one stays empty.
                    // This differs from the other readers, which send an empty string in both
                    // cases.
                    changeMap.put(photo1Key, "" + cursor.getString(index_photo1));
                    changeMap.put(photo2Key, "" + cursor.getString(index_photo2));

                    String photo1 = cursor.getString(index_photo1);
                    String photo2 = cursor.getString(index_photo2);

                    if (photo1 != null && photo1.length() > 0) {
                        changeMap.put(photo1Key, photo1.substring(photo1.lastIndexOf("/") + 1));
                        ContentValues cv = new ContentValues();
                        cv.put("file_name", photo1);
                        up.insert("up_picture", null, cv);
                    }
                    // The two photo checks are independent, so a row can queue zero, one or two
                    // paths.
                    if (photo2 != null && photo2.length() > 0) {
                        changeMap.put(photo2Key, photo2.substring(photo2.lastIndexOf("/") + 1));
                        ContentValues cv = new ContentValues();
                        cv.put("file_name", photo2);
                        up.insert("up_picture", null, cv);
                    }

                    changeMap.put("beizhu", "" + cursor.getString(index_remark));
                    changeMap.put("checkTime", "" + cursor.getString(index_check_time));
                    part_change.add(changeMap);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return part_change;
    }

    /**
     * Reads the check_related_record_table rows for the record that still have upload_flag 0. Each
     * row becomes its _id, a bare file name and a check time, and its full file path is queued in
     * up_picture the same way as a photo.
     */
    private List<Map<String, Object>> getSheetExcel(SQLiteDatabase up, Bundle dataBundle) {
        String mfg = dataBundle.getString("mfg");
        String kind = dataBundle.getString("kind");
        String pre_date = dataBundle.getString("pre_date");

        List<Map<String, Object>> list = new ArrayList<>();

        Cursor cursor = null;
        try {

            String sql = "select * from'check_related_record_table' where mfg=?and kind=? and pre_date=?and upload_flag=?";
            cursor = up.rawQuery(sql, new String[]{mfg, kind, pre_date, "0"});

            int index_id = cursor.getColumnIndex("_id");
            int index_file_name = cursor.getColumnIndex("file_name");
            int index_check_time = cursor.getColumnIndex("check_time");

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("_id", cursor.getString(index_id));
                    String file_name = cursor.getString(index_file_name);
                    // Every row's stored path is logged before it is trimmed, including NULL
                    // paths, which log as excel:null.
                    LogModel.i(TAG, "excel:" + file_name);
                    //去除本地路径，只上传文件名
                    if (file_name != null && file_name.length() > 0) {
                        map.put("fileName", file_name.substring(file_name.lastIndexOf("/") + 1));
                        ContentValues cv = new ContentValues();
                        cv.put("file_name", file_name);
                        // The full path goes into up_picture, the same table the photo readers
                        // use. After trimming, fileName holds only the name, for example
                        // /data/x/r.xlsx becomes r.xlsx.
                        up.insert("up_picture", null, cv);
                    } else {
                        map.put("fileName", "");
                    }

                    map.put("checkTime", "" + cursor.getString(index_check_time));
                    list.add(map);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Reads the check_table_01 rows for the record that still have upload_flag 0 and maps them to
     * the outgoing keys. Up to two photos per row are reduced to file names and queued in
     * up_picture. uploadData sends the result under check_table.
     */
    private List<Map<String, Object>> getCheckTab(SQLiteDatabase up, Bundle dataBundle) {
        String idKey = "_id";
        String photo1Key = "zhaopian1";
        String photo2Key = "zhaopian2";

        String mfg = dataBundle.getString("mfg");
        String kind = dataBundle.getString("kind");
        String pre_date = dataBundle.getString("pre_date");

        List<Map<String, Object>> check_table = new ArrayList<>();

        Cursor cursor = null;
        try {

            String sql = "select * from 'check_table_01'where mfg=?and kind=? and pre_date=?and upload_flag=?";
            cursor = up.rawQuery(sql, new String[]{mfg, kind, pre_date, "0"});

            int index_id = cursor.getColumnIndex("_id");
            int index_bad_coder = cursor.getColumnIndex("bad_coder");
            int index_second_judge = cursor.getColumnIndex("second_judge");
            int index_main_item = cursor.getColumnIndex("main_item");
            int index_bad_item = cursor.getColumnIndex("bad_item");
            int index_position = cursor.getColumnIndex("position");
            int index_duty_unit = cursor.getColumnIndex("duty_unit");
            int index_duty_grade = cursor.getColumnIndex("duty_grade");
            int index_data = cursor.getColumnIndex("data");
            int index_photo1 = cursor.getColumnIndex("photo1");
            int index_photo2 = cursor.getColumnIndex("photo2");
            int index_remark = cursor.getColumnIndex("remark");
            int index_check_time = cursor.getColumnIndex("check_time");

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Map<String, Object> map = new HashMap<>();
                    map.put(idKey, cursor.getString(index_id));
                    // Here the "" is appended after the value. A NULL bad_coder still becomes the
                    // text null, just as with the prefix form.
                    map.put("buliangCode", cursor.getString(index_bad_coder) + "");
                    map.put("erjieDecide", "" + cursor.getString(index_second_judge));
                    map.put("jiancha_zhuxiang", "" + cursor.getString(index_main_item));
                    map.put("jianchabuliang_content", "" + cursor.getString(index_bad_item));
                    map.put("position", "" + cursor.getString(index_position));
                    map.put("zerenLevel", "" + cursor.getString(index_duty_grade));
                    map.put("zerenUnit", "" + cursor.getString(index_duty_unit));
                    map.put("shiceData", "" + cursor.getString(index_data));

                    String photo1 = cursor.getString(index_photo1);
                    String photo2 = cursor.getString(index_photo2);

                    if (photo1 != null && photo1.length() > 0) {
                        map.put(photo1Key, photo1.substring(photo1.lastIndexOf("/") + 1));
                        ContentValues cv = new ContentValues();
                        cv.put("file_name", photo1);
                        up.insert("up_picture", null, cv);
                    } else {
                        map.put(photo1Key, "");
                    }

                    if (photo2 != null && photo2.length() > 0) {
                        map.put(photo2Key, photo2.substring(photo2.lastIndexOf("/") + 1));
                        ContentValues cv = new ContentValues();
                        cv.put("file_name", photo2);
                        up.insert("up_picture", null, cv);
                    } else {
                        map.put(photo2Key, "");
                    }

                    map.put("beizhu", "" + cursor.getString(index_remark));
                    map.put("checkTime", "" + cursor.getString(index_check_time));
                    check_table.add(map);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return check_table;
    }

    /**
     * Same mapping as getCheckTab, applied to the check_table_add table.
     */
    private List<Map<String, Object>> getCheckTabAdd(SQLiteDatabase up, Bundle dataBundle) {
        String idKey = "_id";
        String photo1Key = "zhaopian1";
        String photo2Key = "zhaopian2";

        String mfg = dataBundle.getString("mfg");
        String kind = dataBundle.getString("kind");
        String pre_date = dataBundle.getString("pre_date");

        List<Map<String, Object>> check = new ArrayList<>();

        Cursor cursor = null;
        try {

            // Unlike the other readers, this query has no upload_flag condition. It returns every
            // check_table_add row for the mfg, kind and pre_date, whatever its flag value.
            String sql = "select * from 'check_table_add' where mfg=?and kind=? and pre_date=?";
            cursor = up.rawQuery(sql, new String[]{mfg, kind, pre_date});

            int index_id = cursor.getColumnIndex("_id");
            int index_bad_coder = cursor.getColumnIndex("bad_coder");
            int index_second_judge = cursor.getColumnIndex("second_judge");
            int index_main_item = cursor.getColumnIndex("main_item");
            int index_bad_item = cursor.getColumnIndex("bad_item");
            int index_position = cursor.getColumnIndex("position");
            int index_duty_unit = cursor.getColumnIndex("duty_unit");
            int index_duty_grade = cursor.getColumnIndex("duty_grade");
            int index_data = cursor.getColumnIndex("data");
            int index_photo1 = cursor.getColumnIndex("photo1");
            int index_photo2 = cursor.getColumnIndex("photo2");
            int index_remark = cursor.getColumnIndex("remark");
            int index_check_time = cursor.getColumnIndex("check_time");

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Map<String, Object> map = new HashMap<>();
                    map.put(idKey, cursor.getString(index_id));
                    map.put("buliangCode", cursor.getString(index_bad_coder) + "");
                    map.put("erjieDecide", "" + cursor.getString(index_second_judge));
                    map.put("jiancha_zhuxiang", "" + cursor.getString(index_main_item));
                    map.put("jianchabuliang_content", "" + cursor.getString(index_bad_item));
                    map.put("position", "" + cursor.getString(index_position));
                    map.put("zerenLevel", "" + cursor.getString(index_duty_grade));
                    map.put("zerenUnit", "" + cursor.getString(index_duty_unit));
                    map.put("shiceData", "" + cursor.getString(index_data));

                    String photo1 = cursor.getString(index_photo1);
                    String photo2 = cursor.getString(index_photo2);

                    if (photo1 != null && photo1.length() > 0) {
                        map.put(photo1Key, photo1.substring(photo1.lastIndexOf("/") + 1));
                        ContentValues cv = new ContentValues();
                        cv.put("file_name", photo1);
                        up.insert("up_picture", null, cv);
                    } else {
                        map.put(photo1Key, "");
                    }

                    if (photo2 != null && photo2.length() > 0) {
                        map.put(photo2Key, photo2.substring(photo2.lastIndexOf("/") + 1));
                        ContentValues cv = new ContentValues();
                        cv.put("file_name", photo2);
                        up.insert("up_picture", null, cv);
                    } else {
                        map.put(photo2Key, "");
                    }

                    map.put("beizhu", "" + cursor.getString(index_remark));
                    map.put("checkTime", "" + cursor.getString(index_check_time));

                    check.add(map);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return check;
    }

    /**
     * Reads the pingheng_electricity rows for the record that still have upload_flag 0. Each row
     * becomes its _id plus the bc_up, bc_dn and check_time values. No files are queued here.
     */
    private List<Map<String, Object>> getBalance(SQLiteDatabase up, Bundle dataBundle) {
        String mfg = dataBundle.getString("mfg");
        String kind = dataBundle.getString("kind");
        String pre_date = dataBundle.getString("pre_date");

        List<Map<String, Object>> balance = new ArrayList<>();

        Cursor cursor = null;
        try {

            String sql = "select * from 'pingheng_electricity' where mfg=?and kind=? and pre_date=? and upload_flag=?";
            cursor = up.rawQuery(sql, new String[]{mfg, kind, pre_date, "0"});

            int index_id = cursor.getColumnIndex("_id");
            int index_bc_up = cursor.getColumnIndex("bc_up");
            int index_bc_dn = cursor.getColumnIndex("bc_dn");
            int index_check_time = cursor.getColumnIndex("check_time");
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("_id", cursor.getString(index_id));
                    // bc_up is sent as pinghengElectricityUp and bc_dn as pinghengElectricityDn. A
                    // NULL column becomes the text null.
                    map.put("pinghengElectricityUp", cursor.getString(index_bc_up) + "");
                    map.put("pinghengElectricityDn", cursor.getString(index_bc_dn) + "");
                    map.put("checkTime", cursor.getString(index_check_time) + "");
                    balance.add(map);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return balance;
    }

    /**
     * Reads the pcb_version rows for the record that still have upload_flag 0. Each row sends
     * type, version, judgement and duty fields, plus two photo names whose non-empty full paths
     * are queued in up_picture.
     */
    private List<Map<String, Object>> getPCBData(SQLiteDatabase up, Bundle dataBundle) {
        String idKey = "_id";

        String mfg = dataBundle.getString("mfg");
        String kind = dataBundle.getString("kind");
        String pre_date = dataBundle.getString("pre_date");

        List<Map<String, Object>> datas = new ArrayList<>();

        Cursor cursor = null;
        try {

            String sql = "select * from 'pcb_version' where mfg=?and kind=? and pre_date=?and upload_flag=?";
            cursor = up.rawQuery(sql, new String[]{mfg, kind, pre_date, "0"});

            int index_id = cursor.getColumnIndex("_id");
            int index_pcb_type = cursor.getColumnIndex("pcb_type");
            int index_system_code = cursor.getColumnIndex("system_code");
            int index_site_code = cursor.getColumnIndex("site_code");
            int index_judge = cursor.getColumnIndex("judge");
            int index_duty_unit = cursor.getColumnIndex("duty_unit");
            int index_duty_level = cursor.getColumnIndex("duty_level");
            int index_bad_code = cursor.getColumnIndex("bad_code");
            int index_photo1 = cursor.getColumnIndex("photo1");
            int index_photo2 = cursor.getColumnIndex("photo2");
            int index_remark = cursor.getColumnIndex("remark");
            int index_check_time = cursor.getColumnIndex("check_time");
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Map<String, Object> map = new HashMap<>();

                    map.put(idKey, cursor.getString(index_id));
                    map.put("pcbType", cursor.getString(index_pcb_type) + "");
                    map.put("systemVersion", "" + cursor.getString(index_system_code));
                    // system_code is sent as systemVersion and site_code as currentVersion, so the
                    // two columns map to differently named payload keys.
                    map.put("currentVersion", cursor.getString(index_site_code) + "");
                    map.put("judge", "" + cursor.getString(index_judge));

                    String photo1 = cursor.getString(index_photo1);
                    String photo2 = cursor.getString(index_photo2);

                    if (photo1 != null && photo1.length() > 0) {
                        map.put("zhaopian1", photo1.substring(photo1.lastIndexOf("/") + 1));
                        ContentValues cv = new ContentValues();
                        cv.put("file_name", photo1);
                        up.insert("up_picture", null, cv);
                    } else {
                        map.put("zhaopian1", "");
                    }

                    if (photo2 != null && photo2.length() > 0) {
                        map.put("zhaopian2", photo2.substring(photo2.lastIndexOf("/") + 1));
                        ContentValues cv = new ContentValues();
                        cv.put("file_name", photo2);
                        up.insert("up_picture", null, cv);
                    } else {
                        map.put("zhaopian2", "");
                    }

                    map.put("beizhu", "" + cursor.getString(index_remark));

                    // These three keys are added after the photos and remark. Their position only
                    // affects the code, because the HashMap decides the order in the JSON.
                    map.put("buliangCode", cursor.getString(index_bad_code) + "");
                    map.put("zerenLevel", "" + cursor.getString(index_duty_level));
                    map.put("zerenUnit", "" + cursor.getString(index_duty_unit));

                    map.put("checkTime", "" + cursor.getString(index_check_time));
                    datas.add(map);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return datas;
    }

    /**
     * Reads the jingdao_structure rows for the record that still have upload_flag 0. Each row
     * becomes three measurement values plus its check time. No files are queued here.
     */
    private List<Map<String, Object>> getShaftData(SQLiteDatabase up, Bundle dataBundle) {
        String mfg = dataBundle.getString("mfg");
        String kind = dataBundle.getString("kind");
        String pre_date = dataBundle.getString("pre_date");

        List<Map<String, Object>> datas = new ArrayList<>();

        Cursor cursor = null;
        try {
            String sql = "select * from 'jingdao_structure' where mfg=?and kind=? and pre_date=?and upload_flag=?";
            cursor = up.rawQuery(sql, new String[]{mfg, kind, pre_date, "0"});

            int index_id = cursor.getColumnIndex("_id");
            int index_shaft_after = cursor.getColumnIndex("shaft_after");
            int index_shaft_left = cursor.getColumnIndex("shaft_left");
            int index_shaft_right = cursor.getColumnIndex("shaft_right");
            int index_check_time = cursor.getColumnIndex("check_time");

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("_id", cursor.getString(index_id));
                    map.put("jingdaoStructureLeft", cursor.getString(index_shaft_left) + "");
                    // shaft_after is sent as jingdaoStructureBehind. The left and right columns
                    // keep matching suffixes.
                    map.put("jingdaoStructureBehind", cursor.getString(index_shaft_after) + "");
                    map.put("jingdaoStructureRight", cursor.getString(index_shaft_right) + "");
                    map.put("checkTime", cursor.getString(index_check_time) + "");

                    datas.add(map);
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return datas;
    }

    /**
     * Reads the unqualified_reason rows for the record that still have upload_flag 0. Each row
     * becomes its _id, the reason text and its check time, and no files are queued.
     */
    private List<Map<String, Object>> getReasonData(SQLiteDatabase up, Bundle dataBundle) {
        String mfg = dataBundle.getString("mfg");
        String kind = dataBundle.getString("kind");
        String pre_date = dataBundle.getString("pre_date");

        List<Map<String, Object>> datas = new ArrayList<>();

        Cursor cursor = null;
        try {

            String sql = "select * from 'unqualified_reason' where mfg=?and kind=? and pre_date=?and upload_flag=?";
            cursor = up.rawQuery(sql, new String[]{mfg, kind, pre_date, "0"});

            int index_id = cursor.getColumnIndex("_id");
            int index_reason = cursor.getColumnIndex("unqualified_reason");
            int index_check_time = cursor.getColumnIndex("check_time");


            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("_id", cursor.getString(index_id));
                    map.put("unqualifiedReason", "" + cursor.getString(index_reason));
                    map.put("checkTime", "" + cursor.getString(index_check_time));
                    datas.add(map);
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return datas;
    }

    /**
     * Reads the discovery_content rows for the record that still have upload_flag 0. Each row
     * becomes the level, content, reason and finder details plus its check time, and no files are
     * queued.
     */
    private List<Map<String, Object>> getQuestion(SQLiteDatabase up, Bundle dataBundle) {
        String mfg = dataBundle.getString("mfg");
        String kind = dataBundle.getString("kind");
        String pre_date = dataBundle.getString("pre_date");

        List<Map<String, Object>> datas = new ArrayList<>();

        Cursor cursor = null;
        try {

            String sql = "select * from 'discovery_content'where mfg=?and kind=? and pre_date=?and upload_flag=?";
            cursor = up.rawQuery(sql, new String[]{mfg, kind, pre_date, "0"});

            int index_id = cursor.getColumnIndex("_id");
            int index_level = cursor.getColumnIndex("level");//同意等级
            int index_content = cursor.getColumnIndex("content");//问题内容
            int index_reason = cursor.getColumnIndex("reason");//未同意原因
            int index_unit = cursor.getColumnIndex("unit");//发现人单位
            int index_name = cursor.getColumnIndex("name");//发现人姓名
            int index_phone = cursor.getColumnIndex("phone");//发现人电话
            int index_check_time = cursor.getColumnIndex("check_time");

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Map<String, Object> map = new HashMap<>();

                    // The outgoing key names are copied exactly as written, including conntent.
                    // Renaming any of them changes the payload the server receives.
                    map.put("_id", cursor.getString(index_id));
                    map.put("agreeLevel", "" + cursor.getString(index_level));
                    map.put("conntent", "" + cursor.getString(index_content));
                    map.put("disagreeReason", "" + cursor.getString(index_reason));
                    map.put("discoveryObject", "" + cursor.getString(index_unit));
                    map.put("discoveryObjectName", "" + cursor.getString(index_name));
                    map.put("discoveryObjectPhone", "" + cursor.getString(index_phone));
                    map.put("checkTime", "" + cursor.getString(index_check_time));
                    datas.add(map);
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return datas;
    }


    /**
     * Takes the decrypted server reply as a JSON array of {key, id, r} objects. For each entry
     * with r equal to 1, it deletes row _id = id from the table named by key. All deletes run
     * inside one transaction.
     */
    private void deleteData(Context context, String json) {
        try {
            SQLiteDatabase sql = UpDbHelper.getDBHelper(context).openLink();

            // The array is parsed before the transaction starts, so a reply that is not a JSON
            // array throws without deleting anything. The link is still released by the outer
            // finally.
            JSONArray array = JSONArray.parseArray(json);
            //执行事务删除,全部成功或全部失败
            try {
                // Because the transaction covers the whole loop, a failure on any entry, such as a
                // missing id or a bad table name, rolls back the deletes already made for earlier
                // entries.
                sql.beginTransaction();
                for (int i = 0; i < array.size(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    String key = object.getString("key");
                    // id and r are unboxed from Integer, so an entry without either field throws
                    // inside the transaction.
                    int id = object.getInteger("id");
                    int r = object.getInteger("r");

                    LogModel.i(TAG, key + "," + id + "," + r);
                    //仅删除r为1的数据
                    if (1 == r) {
                        // The table name cannot be bound as a parameter, so it is placed in single
                        // quotes with each inner quote doubled. For example, key spe_main gives
                        // delete from 'spe_main' where _id = ?, and a'b would become 'a''b'. The
                        // row id itself is still bound through the placeholder.
                        String del = "delete from '" + key.replace("'", "''") + "' where _id = ?";
                        LogModel.i(TAG, "delete:" + del);
                        sql.execSQL(del, new Object[]{id});
                    }
                }
                // Only when every entry has been processed is the transaction marked successful.
                // endTransaction then commits, while on any exception it rolls back all deletes
                // from this reply.
                sql.setTransactionSuccessful();
            } finally {
                sql.endTransaction();
            }
        } finally {
            // Releases the link on every path, including a parse failure before the transaction
            // began.
            UpDbHelper.getDBHelper(context).closeLink();
        }
    }

}
