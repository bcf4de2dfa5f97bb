/*
 * Logs in to a QC server with user and device details, then downloads a fixed set of data sets,
 * each AES-encrypted, and replaces matching local SQLite tables with them. getToken posts the
 * login JSON and returns the server's raw reply text. getData takes that reply, reads the token
 * and a wrapped key from it, and unwraps the key through NativeHandler. It then sends one
 * encrypted request per name from getTab and passes each decrypted reply to insertData. insertData
 * rewrites one table inside its own transaction, so getToken must run before getData, and each
 * finished table stays committed even if a later one fails.
 */
package com.example.ytqcwork.https;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.example.ytqcwork.R;
import com.example.ytqcwork.app.YTConstants;
import com.example.ytqcwork.db.DnDbHelper;
import com.example.ytqcwork.models.AESModel;
import com.example.ytqcwork.models.AppModel;
import com.example.ytqcwork.models.FormatModel;
import com.example.ytqcwork.models.HttpModel;
import com.example.ytqcwork.models.LogModel;
import com.example.ytqcwork.models.PhoneModel;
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
 * Stateless holder of static login and download calls; the calls share only the OkHttpModel client
 * and, during getData, the database link opened from DnDbHelper.
 */
public class DownApi {
    private static final String TAG = "YT**DownApi";
    /**
     * Runs synchronously, so it must be called off the Android main thread. Any network, HTTP,
     * format or server-code failure becomes an Exception whose message is meant for display. On
     * success it returns the whole reply body rather than a parsed token, because getData re-reads
     * both "token" and "key" from that same string.
     */
    public static String getToken(final Context context) throws Exception{
        Map<String, Object> map = new HashMap<>();
        // The arrays from PhoneModel are read by position: GetPhoneManage index 0, 1 and 2 go out
        // as imei, sim and imsi, and GetPhoneInfo index 0 and 1 go out as model and sdk.
        String[] phoneInfo = PhoneModel.GetPhoneInfo();
        String[] phoneManage = PhoneModel.GetPhoneManage(context);
        LogModel.i(TAG, UserModel.getUser(context));
        map.put("empl", UserModel.getUser(context));
        map.put("imei", phoneManage[0]);
        map.put("sim", phoneManage[1]);
        map.put("imsi", phoneManage[2]);
        // The client version is the "name" entry of the JSONObject returned by
        // AppModel.getAppVersion.
        map.put("cver", AppModel.getAppVersion(context).getString("name"));
        map.put("model", phoneInfo[0]);
        map.put("sdk", phoneInfo[1]);

        String line = JSON.toJSONString(map);
        LogModel.i(TAG,"json:"+line);
        MediaType jsonType = MediaType.parse("application/json;charset=UTF-8");
        RequestBody body = RequestBody.create(line, jsonType);
        // The login request carries no Authorization header; the server identifies the caller only
        // from the JSON body.
        Request request = new Request.Builder()
                .url(HttpSettings.QC_LOGIN)
                .post(body)
                .build();
        Response response = null;
        try {
            // call.execute() blocks until the server answers or OkHttp gives up, so every wait
            // happens in this method.
            Call call = OkHttpModel.getInstance().okHttpClient.newCall(request);
            response = call.execute();
        }catch (IOException e){
            LogModel.printLog(TAG,e);
            throw new Exception(context.getString(R.string.net_error_retry)+e.getMessage());
        }
        // Non-2xx replies close the response before throwing so the pooled connection is released;
        // the response's toString still gives code and URL for the message.
        if (!response.isSuccessful()) {
            response.close();
            throw new Exception(context.getString(R.string.net_error_retry)+"Unexpected code " + response);
        }
        ResponseBody responseBody = response.body();
        // A body of null counts as an internal error rather than a network one, so it throws
        // AssertionError instead of the usual Exception.
        if (responseBody == null)throw new AssertionError();
        // string() reads the whole body into memory and can only be called once, which is why the
        // text is kept in get and then returned.
        String get = responseBody.string();
        responseBody.close();
        response.close();
        // Text that HttpModel.isJson rejects, such as an HTML error page, is reported with the raw
        // text appended so the cause shows in the message.
        if (!HttpModel.isJson(get))throw new Exception(context.getString(R.string.net_data_error)+get);
        //解析
        JSONObject jsonObject = JSONObject.parseObject(get);
        // getInteger yields an Integer; if the reply lacks "code", unboxing it into int throws
        // NullPointerException.
        int code = jsonObject.getInteger("code");
        String message = jsonObject.getString("message");
        // Any non-zero code is an application-level refusal. The message is built as
        // "message,code", so a reply with message "expired" and code 3 gives "expired,3".
        if (code != 0)
            throw new Exception(message+","+code);
        //当时成功了才会解析
        String token = jsonObject.getString("token");
        String expireTime = jsonObject.getString("expireTime");
        // The raw text is returned, not the token, so the caller can hand it straight to getData.
        return get;
    }

    /**
     * Each name here does three jobs: it is sent as "field" in the download request, it is the key
     * of the array inside the decrypted reply, and it selects the case in insertData. getData
     * downloads the names in list order, and a failure stops the loop, so names after the failing
     * one are not fetched.
     */
    private static List<String> getTab(){
        List<String> tables = new ArrayList<>();
        tables.add("mob");
        tables.add("plan");
        tables.add("excel");
        tables.add("desME");
        tables.add("spe");
        tables.add("bad_item");
        tables.add("change_part");
        tables.add("pcb");
        tables.add("machine_type");
        tables.add("spec");
        tables.add("eshgz");
        tables.add("hgz");
        tables.add("tcd");
        tables.add("tcdhis");
        tables.add("spec1");
        tables.add("duty_depart");
        return tables;
    }


    /**
     * Expects get to be the string returned by getToken. It opens the shared database link and
     * then, for each name from getTab, posts one encrypted request and writes the decrypted reply
     * through insertData. HTTP and format errors throw and end the loop. A non-zero server code
     * only logs and moves on to the next name. The link is closed in finally whatever happens.
     */
    public static void getData(final Context context,String get) throws Exception{
        JSONObject jsonObject = JSONObject.parseObject(get);
        String token = jsonObject.getString("token");
        String tempKey = jsonObject.getString("key");
        LogModel.i(TAG,"key:"+tempKey);
        // The "key" value from the login reply is not used as-is: NativeHandler.DecryptServerData
        // turns it into the AES key. That key, with YTConstants.IV, both encrypts every request
        // and decrypts every reply in the loop below.
        String key = NativeHandler.DecryptServerData(context,tempKey);
        // The database link is opened once for the whole loop; every insertData call writes
        // through this db, and the matching closeLink is in the finally below.
        SQLiteDatabase db = DnDbHelper.getDBHelper(context).openLink();
        try {
            List<String> tab = getTab();
            // Tables run one after another on this thread. Tables already written keep their new
            // rows if a later table throws, because insertData commits per table.
            for (String table : tab) {
                Map<String, Object> map = new HashMap<>();
                map.put("empl", UserModel.getUser(context));
                map.put("field", table);
                // A fresh map and timestamp are built for every table, so each request carries its
                // own FormatModel.dataFormat(4) value.
                map.put("timestamp", FormatModel.dataFormat(4));

                String line = JSON.toJSONString(map);
                LogModel.i(TAG,table+","+line);
                // The readable request, with empl, field and timestamp, is encrypted as a whole;
                // the server only ever sees the ciphertext.
                String aesLine = AESModel.encrypt(line, key, YTConstants.IV);

                Map<String, Object> map2 = new HashMap<>();
                // The + "" turns a null ciphertext into the text "null" instead of leaving the
                // value null, so the "data" key is always present in the wrapper.
                map2.put("data", aesLine + "");
                String line2 = JSON.toJSONString(map2);
                // From this line to the end of the loop body, the local name JSON means this
                // MediaType and hides the fastjson JSON class. Any JSON.toJSONString call added
                // after this line inside the loop will not compile.
                MediaType JSON = MediaType.parse("application/json;charset=UTF-8");
                RequestBody body = RequestBody.create(line2, JSON);
                Request request = new Request.Builder()
                        .url(HttpSettings.QC_DOWNLOAD)
                        .addHeader("Authorization", token)
                        .post(body)
                        .build();

                Response response = null;
                try {
                    Call call = OkHttpModel.getInstance().okHttpClient.newCall(request);
                    // Like the login call, this blocks, so the whole download costs one
                    // synchronous round trip per table.
                    response = call.execute();
                } catch (IOException e) {
                    LogModel.printLog(TAG,e);
                    throw new Exception(context.getString(R.string.net_error_retry) + e.getMessage());
                }
                // Only a 2xx reply is decoded; anything else goes to the else branch below, which
                // aborts the remaining tables.
                if (response.isSuccessful()){
                    ResponseBody responseBody = response.body();
                    if (responseBody == null)throw new AssertionError();
                    String getData = responseBody.string();
                    responseBody.close();
                    response.close();
                    // The table name is put into the error text so the failing data set can be
                    // found from the message alone.
                    if (!HttpModel.isJson(getData))throw new Exception(context.getString(R.string.net_data_error)+table+","+getData);

                    //is json
                    JSONObject jsonBoject = JSONObject.parseObject(getData);
                    int code = jsonBoject.getInteger("code");
                    String message = jsonBoject.getString("message");
                    // Code 0 means the reply carries an encrypted "data" field. Any other code is
                    // logged in the else branch and the table is skipped, leaving its local rows
                    // as they were.
                    if (code == 0){
                        //成功地下载数据了
                        String data = jsonBoject.getString("data");
                        //解密数据
                        String decryptData = AESModel.decrypt(data, key, YTConstants.IV);
                        // A failed decryption or a wrong key shows up here as non-JSON text, which
                        // aborts the download with the decrypted text in the message.
                        if (!HttpModel.isJson(decryptData))throw new Exception(context.getString(R.string.net_data_error)+table+","+decryptData);
                        //insert
                        insertData(db,decryptData,table);

                    }else{
                        LogModel.i(TAG,table+",message:"+message);
                    }
                }else{
                    response.close();
                    // Unlike a non-zero server code, a non-2xx HTTP status stops the whole
                    // download; the response is closed first to free the connection.
                    throw new Exception(context.getString(R.string.net_error_retry) + "Unexpected code " + response);
                }


            }
        }finally {
            // Closing in finally means an exception from any table still releases the database
            // link obtained from DnDbHelper.
            DnDbHelper.getDBHelper(context).closeLink();
        }
    }

    /**
     * getData is the only caller. getData is the caller here; the decrypted text is parsed and the
     * table name picks the case. A name with no case does nothing, as there is no default. In the
     * cases that write rows, the array stored under the table's own name is read. All rows of the
     * local table are deleted when the first element is met, and each element is then inserted
     * inside one transaction. A thrown exception makes endTransaction roll back both the delete
     * and the inserts.
     */
    private static void insertData(SQLiteDatabase db,String getData,String table)throws Exception{
        JSONObject jsonObject = JSON.parseObject(getData);
        switch (table){
            //历史检测报告
            case "eshgz":
                db.beginTransaction();
                try{
                    JSONArray jsonArray = jsonObject.getJSONArray("eshgz");
                    for (int i = 0;i<jsonArray.size();i++){
                        JSONObject job = jsonArray.getJSONObject(i);
                        if (i == 0){
                            LogModel.i(TAG,"eshgz,"+job.toJSONString());
                        }
                        ContentValues cv = new ContentValues();
                    }
                    db.setTransactionSuccessful();
                }catch (Exception e){
                    LogModel.printLog(TAG,e);
                    throw e;
                }finally {
                    db.endTransaction();
                }
                break;
            //同期检测报告
            case "hgz":
                db.beginTransaction();
                try{
                    JSONArray jsonArray = jsonObject.getJSONArray("hgz");
                    for (int i = 0;i<jsonArray.size();i++){
                        JSONObject job = jsonArray.getJSONObject(i);
                        if (i == 0){
                            LogModel.i(TAG,"hgz,"+job.toJSONString());
                        }
                        ContentValues cv = new ContentValues();
                    }
                    db.setTransactionSuccessful();
                }catch (Exception e){
                    LogModel.printLog(TAG,e);
                    throw e;
                }finally {
                    db.endTransaction();
                }
                break;
            //删除待检测队列
            case "tcdele":
                db.beginTransaction();
                try{
                    JSONArray jsonArray = jsonObject.getJSONArray("tcdele");
                    for (int i = 0;i<jsonArray.size();i++){
                        JSONObject job = jsonArray.getJSONObject(i);
                        if (i == 0){
                            LogModel.i(TAG,"tcdele,"+job.toJSONString());
                        }
                        ContentValues cv = new ContentValues();
                    }
                    db.setTransactionSuccessful();
                }catch (Exception e){
                    LogModel.printLog(TAG,e);
                    throw e;
                }finally {
                    db.endTransaction();
                }
                break;
            //待测队列
            case "tcd":
                db.beginTransaction();
                try{
                    JSONArray jsonArray = jsonObject.getJSONArray("tcd");
                    for (int i = 0;i<jsonArray.size();i++){
                        JSONObject job = jsonArray.getJSONObject(i);
                        if (i == 0){
                            LogModel.i(TAG,"tcd,"+job.toJSONString());
                        }
                        ContentValues cv = new ContentValues();
                    }
                    db.setTransactionSuccessful();
                }catch (Exception e){
                    LogModel.printLog(TAG,e);
                    throw e;
                }finally {
                    db.endTransaction();
                }
                break;
            //待检测队列历史
            case "tcdhis":
                db.beginTransaction();
                try{
                    JSONArray jsonArray = jsonObject.getJSONArray("tcdhis");
                    for (int i = 0;i<jsonArray.size();i++){
                        JSONObject job = jsonArray.getJSONObject(i);
                        if (i == 0){
                            LogModel.i(TAG,"tcdhis,"+job.toJSONString());
                        }
                        ContentValues cv = new ContentValues();
                    }
                    db.setTransactionSuccessful();
                }catch (Exception e){
                    LogModel.printLog(TAG,e);
                    throw e;
                }finally {
                    db.endTransaction();
                }
                break;
            //跟公式关联表
            case "spec1":
                db.beginTransaction();
                try{
                    JSONArray jsonArray = jsonObject.getJSONArray("spec1");
                    for (int i = 0;i<jsonArray.size();i++){
                        JSONObject job = jsonArray.getJSONObject(i);
                        if (i == 0){
                            LogModel.i(TAG,"spec1,"+job.toJSONString());
                        }
                        ContentValues cv = new ContentValues();
                    }
                    db.setTransactionSuccessful();
                }catch (Exception e){
                    LogModel.printLog(TAG,e);
                    throw e;
                }finally {
                    db.endTransaction();
                }
                break;
            //所属部门档期组
            case "duty_depart":
                db.beginTransaction();
                try{
                    JSONArray jsonArray = jsonObject.getJSONArray("duty_depart");
                    for (int i = 0;i<jsonArray.size();i++){
                        JSONObject job = jsonArray.getJSONObject(i);
                        if (i == 0){
                            // The delete runs only when i is 0. An empty array therefore never
                            // clears qc_duty_unit and leaves the old rows in place, while a
                            // non-empty array replaces them all.
                            db.execSQL("delete from qc_duty_unit");
                            LogModel.i(TAG,"duty_depart,"+job.toJSONString());
                        }
                        ContentValues cv = new ContentValues();
                        cv.put("el_type",job.getString("el_type"));
                        cv.put("duty_depart",job.getString("duty_depart"));
                        cv.put("mt",job.getString("mt"));
                        cv.put("gs",job.getString("gs"));
                        // insertOrThrow raises SQLException on a constraint failure, which is
                        // caught below, logged and rethrown, so the rollback restores the previous
                        // qc_duty_unit rows.
                        db.insertOrThrow("qc_duty_unit",null,cv);
                    }
                    db.setTransactionSuccessful();
                }catch (Exception e){
                    LogModel.printLog(TAG,e);
                    throw e;
                }finally {
                    db.endTransaction();
                }
                break;
            //巡检
            case "spec":
                db.beginTransaction();
                try{
                    JSONArray jsonArray = jsonObject.getJSONArray("spec");
                    for (int i = 0;i<jsonArray.size();i++){
                        JSONObject job = jsonArray.getJSONObject(i);
                        if (i == 0){
                            LogModel.i(TAG,"spec,"+job.toJSONString());
                        }
                        ContentValues cv = new ContentValues();
                    }
                    db.setTransactionSuccessful();
                }catch (Exception e){
                    LogModel.printLog(TAG,e);
                    throw e;
                }finally {
                    db.endTransaction();
                }
                break;
            //手机号码录入表
            case "mob":
                db.beginTransaction();
                try{
                    JSONArray jsonArray = jsonObject.getJSONArray("mob");
                    for (int i = 0;i<jsonArray.size();i++){
                        JSONObject job = jsonArray.getJSONObject(i);
                        if (i == 0){
                            // Same replace-on-first-row rule: qc_mob is emptied only when the
                            // reply holds at least one row.
                            db.execSQL("delete from qc_mob");
                            LogModel.i(TAG,"mob,"+job.toJSONString());
                        }
                        ContentValues cv = new ContentValues();
                        // fastjson getString returns null for a missing key, and ContentValues
                        // stores that as SQL NULL, so absent fields become NULL columns rather
                        // than errors.
                        cv.put("imei",job.getString("imei"));
                        cv.put("imei2",job.getString("imei2"));
                        cv.put("employee_no",job.getString("employee_no"));
                        cv.put("version",job.getString("version"));
                        cv.put("cnt",job.getString("cnt"));
                        cv.put("auth",job.getString("auth"));
                        cv.put("sdate",job.getString("sdate"));
                        // db.insert reports a rejected row by returning -1 instead of throwing, so
                        // such a row is simply left out and the other mob rows still commit.
                        db.insert("qc_mob",null,cv);
                    }
                    db.setTransactionSuccessful();
                }catch (Exception e){
                    LogModel.printLog(TAG,e);
                    throw e;
                }finally {
                    db.endTransaction();
                }
                break;
            //排产
            case "plan":
                db.beginTransaction();
                try{
                    JSONArray jsonArray = jsonObject.getJSONArray("plan");
                    for (int i = 0;i<jsonArray.size();i++){
                        JSONObject job = jsonArray.getJSONObject(i);
                        if (i == 0){
                            // qc_plan is cleared inside the same transaction as the inserts, so a
                            // failure on any later row brings the old plan rows back.
                            db.execSQL("delete from qc_plan");
                            LogModel.i(TAG,"plan,"+job.toJSONString());
                        }
                        ContentValues cv = new ContentValues();
                        // The server field mfg_no is stored in the local column mfg; the other
                        // plan fields keep their names.
                        cv.put("mfg",job.getString("mfg_no"));
                        cv.put("kind",job.getString("kind"));
                        cv.put("pre_check_date",job.getString("pre_check_date"));
                        cv.put("hope_date",job.getString("hope_date"));
                        cv.put("customer",job.getString("customer"));
                        cv.put("kinds",job.getString("kinds"));
                        cv.put("machine_type",job.getString("machine_type"));
                        cv.put("con_mode",job.getString("con_mode"));
                        cv.put("address",job.getString("address"));
                        cv.put("contractor",job.getString("contractor"));
                        cv.put("phone",job.getString("phone"));
                        cv.put("remark",job.getString("remark"));
                        cv.put("maintain_code",job.getString("maintain_code"));
                        cv.put("key_no",job.getString("key_no"));
                        cv.put("sheet_no_seq",job.getString("sheet_no_seq"));
                        cv.put("sheet_no",job.getString("sheet_no"));
                        cv.put("app_key_no",job.getString("app_key_no"));
                        cv.put("last_time",job.getString("last_time"));
                        cv.put("order_main",job.getString("order_main"));
                        cv.put("order_sub",job.getString("order_sub"));
                        cv.put("el_type",job.getString("el_type"));
                        // If any row is rejected, insertOrThrow aborts the whole plan table
                        // through the catch and rollback below.
                        db.insertOrThrow("qc_plan",null,cv);
                    }
                    db.setTransactionSuccessful();
                }catch (Exception e){
                    LogModel.printLog(TAG,e);
                    throw e;
                }finally {
                    db.endTransaction();
                }
                break;
            //关联表格
            case "excel":
                db.beginTransaction();
                try{
                    JSONArray jsonArray = jsonObject.getJSONArray("excel");
                    for (int i = 0;i<jsonArray.size();i++){
                        JSONObject job = jsonArray.getJSONObject(i);
                        if (i == 0){
                            // qc_excel is replaced as a whole: the old rows go only when the first
                            // new row arrives.
                            db.execSQL("delete from qc_excel");
                            LogModel.i(TAG,"excel,"+job.toJSONString());
                        }
                        ContentValues cv = new ContentValues();
                        cv.put("name",job.getString("name"));
                        cv.put("short_name",job.getString("short_name"));
                        cv.put("url",job.getString("url"));
                        db.insertOrThrow("qc_excel",null,cv);
                    }
                    db.setTransactionSuccessful();
                }catch (Exception e){
                    LogModel.printLog(TAG,e);
                    throw e;
                }finally {
                    db.endTransaction();
                }
                break;
            //关联制令单，首页显示
            case "desME":
                db.beginTransaction();
                try{
                    JSONArray jsonArray = jsonObject.getJSONArray("desME");
                    // The row count is logged before the loop, so an empty desME reply still
                    // leaves a trace in the log.
                    LogModel.i(TAG,"desME:"+jsonArray.size());
                    for (int i = 0;i<jsonArray.size();i++){
                        JSONObject job = jsonArray.getJSONObject(i);
                        if (i == 0){
                            // The desME data set is stored in qc_relate, not in a table of its own
                            // name.
                            db.execSQL("delete from qc_relate");
                            LogModel.i(TAG,"desME,"+job.toJSONString());
                        }
                        ContentValues cv = new ContentValues();
                        // As in plan, mfg_no from the server is written to the mfg column.
                        cv.put("mfg",job.getString("mfg_no"));
                        cv.put("item",job.getString("item"));
                        cv.put("name1",job.getString("name1"));
                        cv.put("spec1",job.getString("spec1"));
                        cv.put("name2",job.getString("name2"));
                        cv.put("spec2",job.getString("spec2"));
                        cv.put("type",job.getString("type"));
                        db.insertOrThrow("qc_relate",null,cv);
                    }
                    db.setTransactionSuccessful();
                }catch (Exception e){
                    LogModel.printLog(TAG,e);
                    throw e;
                }finally {
                    db.endTransaction();
                }
                break;
            //特采表
            case "spe":
                db.beginTransaction();
                try{
                    JSONArray jsonArray = jsonObject.getJSONArray("spe");
                    for (int i = 0;i<jsonArray.size();i++){
                        JSONObject job = jsonArray.getJSONObject(i);
                        if (i == 0){
                            // The spe data set is stored in qc_remedy; the old rows are dropped
                            // only once a new first row exists.
                            db.execSQL("delete from qc_remedy");
                            LogModel.i(TAG,"spe,"+job.toJSONString());
                        }
                        ContentValues cv = new ContentValues();
                        cv.put("mfg",job.getString("mfg_no"));
                        cv.put("spe_no",job.getString("spe_no"));
                        cv.put("spe_content",job.getString("spe_content"));
                        cv.put("finish_date",job.getString("finish_date"));
                        db.insertOrThrow("qc_remedy",null,cv);
                    }
                    db.setTransactionSuccessful();
                }catch (Exception e){
                    LogModel.printLog(TAG,e);
                    throw e;
                }finally {
                    db.endTransaction();
                }
                break;
            //bad_item 检测表
            case "bad_item":
                db.beginTransaction();
                try{
                    JSONArray jsonArray = jsonObject.getJSONArray("bad_item");
                    for (int i = 0;i<jsonArray.size();i++){
                        JSONObject job = jsonArray.getJSONObject(i);
                        if (i == 0){
                            // The bad_item data set goes into qc_last, with mfg_no mapped to mfg
                            // as in the other order-based tables.
                            db.execSQL("delete from qc_last");
                            LogModel.i(TAG,"bad_item,"+job.toJSONString());
                        }
                        ContentValues cv = new ContentValues();
                        cv.put("item_code",job.getString("item_code"));
                        cv.put("item_remark",job.getString("item_remark"));
                        cv.put("para",job.getString("para"));
                        cv.put("sch_code",job.getString("sch_code"));
                        cv.put("last_check_date",job.getString("last_check_date"));
                        cv.put("mfg",job.getString("mfg_no"));
                        db.insertOrThrow("qc_last",null,cv);
                    }
                    db.setTransactionSuccessful();
                }catch (Exception e){
                    LogModel.printLog(TAG,e);
                    throw e;
                }finally {
                    db.endTransaction();
                }
                break;
            //更换部件单子
            case "change_part":
                db.beginTransaction();
                try{
                    JSONArray jsonArray = jsonObject.getJSONArray("change_part");
                    for (int i = 0;i<jsonArray.size();i++){
                        JSONObject job = jsonArray.getJSONObject(i);
                        if (i == 0){
                            // The change_part data set is written to qc_chang_part, spelled as it
                            // stands here.
                            db.execSQL("delete from qc_chang_part");
                            LogModel.i(TAG,"change_part,"+job.toJSONString());
                        }
                        ContentValues cv = new ContentValues();
                        cv.put("mfg",job.getString("mfg_no"));
                        cv.put("sheet_no",job.getString("sheet_no"));
                        cv.put("part_no",job.getString("part_no"));
                        cv.put("critical_no",job.getString("critical_no"));
                        cv.put("qtys",job.getString("qtys"));
                        cv.put("unit",job.getString("unit"));
                        cv.put("part_name",job.getString("part_name"));
                        cv.put("part_size",job.getString("part_size"));
                        cv.put("apply_date",job.getString("apply_date"));
                        cv.put("out_date",job.getString("out_date"));
                        db.insertOrThrow("qc_chang_part",null,cv);
                    }
                    db.setTransactionSuccessful();
                }finally {
                    db.endTransaction();
                }
                break;
            //qc_pcb 焊合图
            case "pcb":
                db.beginTransaction();
                try{
                    JSONArray jsonArray = jsonObject.getJSONArray("pcb");
                    for (int i = 0;i<jsonArray.size();i++){
                        JSONObject job = jsonArray.getJSONObject(i);
                        if (i == 0){
                            // qc_pcb is replaced once the first pcb row is present.
                            db.execSQL("delete from qc_pcb");
                            LogModel.i(TAG,"pcb,"+job.toJSONString());
                        }
                        ContentValues cv = new ContentValues();
                        // The pcb reply uses keys with no underscores (mainno, maincode,
                        // partname), which are mapped to the underscored columns main_no,
                        // main_code and part_name.
                        cv.put("mfg",job.getString("mfg"));
                        cv.put("main_no",job.getString("mainno"));
                        cv.put("main_code",job.getString("maincode"));
                        cv.put("part_name",job.getString("partname"));
                        cv.put("status",job.getString("status"));
                        cv.put("pcb_type",job.getString("pcb_type"));
                        db.insertOrThrow("qc_pcb",null,cv);
                    }
                    db.setTransactionSuccessful();
                }catch (Exception e){
                    LogModel.printLog(TAG,e);
                    throw e;
                }finally {
                    db.endTransaction();
                }
                break;
            //机种和检测的关联
            case "machine_type":
                db.beginTransaction();
                try{
                    JSONArray jsonArray = jsonObject.getJSONArray("machine_type");
                    for (int i = 0;i<jsonArray.size();i++){
                        JSONObject job = jsonArray.getJSONObject(i);
                        if (i == 0){
                            // The machine_type data set fills qc_type, one row per machine type
                            // and item code pair.
                            db.execSQL("delete from qc_type");
                            LogModel.i(TAG,"machine_type,"+job.toJSONString());
                        }
                        ContentValues cv = new ContentValues();
                        cv.put("machine_type",job.getString("machine_type"));
                        cv.put("item_code",job.getString("item_code"));
                        db.insertOrThrow("qc_type",null,cv);

                    }
                    db.setTransactionSuccessful();
                }finally {
                    db.endTransaction();
                }
                break;
            //itemV2  基础检测项目数据
            case "itemV2":
                db.beginTransaction();
                try{
                    JSONArray jsonArray = jsonObject.getJSONArray("itemV2");
                    for (int i = 0;i<jsonArray.size();i++){
                        JSONObject job = jsonArray.getJSONObject(i);
                        if (i == 0){
                            db.execSQL("delete from qc_itemV21");
                            LogModel.i(TAG,"itemV2,"+job.toJSONString());
                        }
                        ContentValues cv = new ContentValues();
                        cv.put("rank_depart_gs",job.getString("rank_depart_gs"));
                        cv.put("el_type",job.getString("el_type"));
                        cv.put("item_code",job.getString("item_code"));
                        cv.put("is_mt",job.getString("is_mt"));
                        cv.put("order_sub",job.getString("order_sub"));
                        cv.put("mt_check",job.getString("mt_check"));
                        cv.put("rank_seq",job.getString("rank_seq"));
                        cv.put("remark",job.getString("remark"));
                        cv.put("rank_level",job.getString("rank_level"));
                        cv.put("gs_check",job.getString("gs_check"));
                        cv.put("para",job.getString("para"));
                        cv.put("main_safe_item",job.getString("main_safe_item"));
                        cv.put("rank_code",job.getString("rank_code"));
                        cv.put("bad_point",job.getString("bad_point"));
                        cv.put("order_main",job.getString("order_main"));
                        cv.put("subitem",job.getString("subitem"));
                        cv.put("position",job.getString("position"));
                        cv.put("rank_depart_mt",job.getString("rank_depart_mt"));
                        cv.put("month_point",job.getString("month_point"));
                        cv.put("main_item",job.getString("main_item"));
                        cv.put("need_photo1",job.getString("need_photo1"));
                        cv.put("need_photo2",job.getString("need_photo2"));
                        cv.put("mid_check",job.getString("mid_check"));
                        cv.put("last_time",job.getString("last_time"));
                        db.insertOrThrow("qc_itemV21",null,cv);
                    }
                    db.setTransactionSuccessful();
                }finally {
                    db.endTransaction();
                }
                break;
        }
    }




}
