/*
 * Lists, creates and fetches the hand-added remedy rows of spe_main_add in the upload database.
 * Each public method opens and closes its own UpDbHelper link, and rows reach callers only through
 * readEntity. A new row gets its flag in the same transaction that inserts it, and getAddList then
 * rereads the plan's whole list through getList. No method catches exceptions, so database errors
 * reach the caller once the cursor and link are closed.
 */
package com.example.ytqcwork.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.example.ytqcwork.db.UpDbHelper;
import com.example.ytqcwork.entity.RemedyProjectEntity;
import com.example.ytqcwork.models.FormatModel;
import com.example.ytqcwork.models.LogModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Added remedy rows (spe_main_add) of one plan, for AddRemedyActivity and AddRemedyWindow. A row
 * is keyed by mfg, kind, pre_date and its flag.
 */
public class RemedyAddData {
    private static final String TAG = "YT**RemedyAddData";

    /**
     * All added remedy rows of the plan (mfg, pre_date, kind), oldest first.
     */
    public static List<RemedyProjectEntity> getList(Context context, Bundle bundle) {
        String mfg = bundle.getString("mfg");
        String pre_date = bundle.getString("pre_date");
        String kind = bundle.getString("kind");
        List<RemedyProjectEntity> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase sql = UpDbHelper.getDBHelper(context).openLink();
            // No position filter applies here: every added remedy row of the plan is listed.
            String sel = "select * from 'spe_main_add' where mfg=? and pre_date=? and kind=? order by _id";
            cursor = sql.rawQuery(sel, new String[]{mfg, pre_date, kind});
            LogModel.i(TAG, "cursor.getCount():" + cursor.getCount());
            while (cursor.moveToNext()) {
                list.add(readEntity(cursor));
            }
        } finally {
            if (cursor != null) cursor.close();
            UpDbHelper.getDBHelper(context).closeLink();
        }
        return list;
    }

    /**
     * Inserts one blank row with a new flag (the row's _id) and the defaults of the downloaded
     * remedy rows (state "Y", unit "11", grade "B", bad_code "QX1301"), then returns the list.
     */
    public static List<RemedyProjectEntity> getAddList(Context context, Bundle bundle) {
        String mfg = bundle.getString("mfg");
        String pre_date = bundle.getString("pre_date");
        String kind = bundle.getString("kind");
        String check_time = FormatModel.dataFormat(0);
        SQLiteDatabase sql = null;
        try {
            sql = UpDbHelper.getDBHelper(context).openLink();
            // The insert and the flag update commit together. A throw from either skips
            // setTransactionSuccessful, and endTransaction then rolls the insert back.
            sql.beginTransaction();
            ContentValues cv = new ContentValues();
            cv.put("mfg", mfg);
            cv.put("kind", kind);
            cv.put("pre_date", pre_date);
            cv.put("key_no", bundle.getString("key_no"));
            cv.put("code", "");
            cv.put("content", "");
            cv.put("state", "Y");
            cv.put("unit", "11");
            cv.put("grade", "B");
            cv.put("bad_code", "QX1301");
            cv.put("photo1", "");
            cv.put("photo2", "");
            cv.put("remark", "");
            cv.put("upload_flag", "0");
            cv.put("check_time", check_time);
            // Example: an insert that gets _id 7 leads to flag "7", the value getEntity later
            // looks up.
            long id = sql.insertOrThrow("spe_main_add", null, cv);
            String sql_up = "update 'spe_main_add' set flag=? where _id=?";
            sql.execSQL(sql_up, new String[]{String.valueOf(id), String.valueOf(id)});
            sql.setTransactionSuccessful();
            LogModel.i(TAG, "flag:" + id);
        } finally {
            if (sql != null) sql.endTransaction();
            UpDbHelper.getDBHelper(context).closeLink();
        }
        // The list is reread through getList's own link after this one is closed, so the committed
        // row is part of the result.
        return getList(context, bundle);
    }

    /**
     * The added row named by mfg, kind, pre_date and flag; an empty entity when none matches.
     */
    public static RemedyProjectEntity getEntity(Context context, Bundle bundle) {
        // An empty entity has only null fields. With no catch in this method, a failing query
        // throws instead of returning it.
        RemedyProjectEntity entity = new RemedyProjectEntity();
        String mfg = bundle.getString("mfg");
        String pre_date = bundle.getString("pre_date");
        String kind = bundle.getString("kind");
        String flag = bundle.getString("flag");
        Cursor cursor = null;
        try {
            SQLiteDatabase sql = UpDbHelper.getDBHelper(context).openLink();
            String sel = "select * from 'spe_main_add' where mfg=? and kind=? and pre_date=? and flag=?";
            cursor = sql.rawQuery(sel, new String[]{mfg, kind, pre_date, flag});
            // Only the first matching row is read, through moveToFirst.
            if (cursor.moveToFirst()) {
                entity = readEntity(cursor);
            }
        } finally {
            // This runs whether or not the query threw, closing the cursor first; a null cursor
            // means rawQuery never returned.
            if (cursor != null) cursor.close();
            UpDbHelper.getDBHelper(context).closeLink();
        }
        return entity;
    }

    /**
     * The entity of the cursor's current spe_main_add row.
     */
    private static RemedyProjectEntity readEntity(Cursor cursor) {
        RemedyProjectEntity entity = new RemedyProjectEntity();
        // Column indexes are looked up by name on each call. key_no, upload_flag and check_time
        // are written by getAddList but are not read back.
        entity.setFlag(cursor.getString(cursor.getColumnIndex("flag")));
        entity.setCode(cursor.getString(cursor.getColumnIndex("code")));
        entity.setContent(cursor.getString(cursor.getColumnIndex("content")));
        entity.setState(cursor.getString(cursor.getColumnIndex("state")));
        entity.setUnit(cursor.getString(cursor.getColumnIndex("unit")));
        entity.setGrade(cursor.getString(cursor.getColumnIndex("grade")));
        entity.setBad_code(cursor.getString(cursor.getColumnIndex("bad_code")));
        entity.setPhoto1(cursor.getString(cursor.getColumnIndex("photo1")));
        entity.setPhoto2(cursor.getString(cursor.getColumnIndex("photo2")));
        entity.setRemark(cursor.getString(cursor.getColumnIndex("remark")));
        return entity;
    }
}
