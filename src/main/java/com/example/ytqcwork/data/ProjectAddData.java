/*
 * Lists, creates and fetches the hand-added check rows of check_table_add in the upload database.
 * Each public method opens its own UpDbHelper link and closes it in a finally block, so getAddList
 * closes its link before getList opens a fresh one to reread the plan. Rows reach callers only
 * through readEntity, so a column not read there never reaches the screens. getList and getAddList
 * let database errors propagate, while getEntity logs them.
 */
package com.example.ytqcwork.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.example.ytqcwork.db.UpDbHelper;
import com.example.ytqcwork.entity.CheckItemEntity;
import com.example.ytqcwork.models.FormatModel;
import com.example.ytqcwork.models.LogModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Added check rows (check_table_add) of one plan, for AddProjectActivity and AddProjectWindow.
 * A row is keyed by mfg, kind, pre_date and its flag.
 */
public class ProjectAddData {
    private static final String TAG = "YT**ProjectAddData";

    /**
     * The added rows of the plan (mfg, pre_date, kind) at the bundle's position ("part"), oldest first.
     */
    public static List<CheckItemEntity> getList(Context context, Bundle bundle) {
        // The bundle values are bound in placeholder order. A null one makes the bind throw, and
        // since getList has no catch, that error reaches the caller after the finally block.
        String mfg = bundle.getString("mfg");
        String pre_date = bundle.getString("pre_date");
        String kind = bundle.getString("kind");
        List<CheckItemEntity> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase sql = UpDbHelper.getDBHelper(context).openLink();
            // Only rows whose position equals the bundle's "part" are listed, so other parts of
            // the same plan stay hidden.
            String sel = "select * from 'check_table_add' where mfg=? and pre_date=? and kind=? and position=? order by _id";
            cursor = sql.rawQuery(sel, new String[]{mfg, pre_date, kind, bundle.getString("part")});
            LogModel.i(TAG, "cursor.getCount():" + cursor.getCount());
            while (cursor.moveToNext()) {
                list.add(readEntity(cursor));
            }
        } finally {
            // cursor stays null if openLink or rawQuery throws; otherwise it is closed before the
            // link it was read from.
            if (cursor != null) cursor.close();
            UpDbHelper.getDBHelper(context).closeLink();
        }
        return list;
    }

    /**
     * Inserts one blank row with a new flag for the plan, then returns its position's list. The flag is
     * the new row's _id, which autoincrement never hands out twice.
     */
    public static List<CheckItemEntity> getAddList(Context context, Bundle bundle) {
        String mfg = bundle.getString("mfg");
        String pre_date = bundle.getString("pre_date");
        String kind = bundle.getString("kind");
        String check_time = FormatModel.dataFormat(0);
        SQLiteDatabase sql = null;
        try {
            // The insert and the flag update share one transaction. If either throws,
            // setTransactionSuccessful is skipped and endTransaction rolls back, so no row without
            // a flag is committed.
            sql = UpDbHelper.getDBHelper(context).openLink();
            sql.beginTransaction();
            ContentValues cv = new ContentValues();
            cv.put("mfg", mfg);
            cv.put("kind", kind);
            cv.put("pre_date", pre_date);
            // position takes the same "part" value that getList filters on, so the new row is in
            // the list returned at the end.
            cv.put("position", bundle.getString("part"));
            cv.put("key_no", bundle.getString("key_no"));
            cv.put("main_item", "");
            // Both judges start as "Y" and the other text columns as empty strings, so readEntity
            // gives a new row non-null text.
            cv.put("first_judge", "Y");
            cv.put("bad_coder", "");
            cv.put("bad_item", "");
            cv.put("data", "");
            cv.put("data_unit", "");
            cv.put("second_judge", "Y");
            cv.put("duty_unit", "");
            cv.put("duty_grade", "");
            cv.put("remark", "");
            cv.put("photo1", "");
            cv.put("photo2", "");
            cv.put("upload_flag", "0");
            cv.put("check_time", check_time);
            // insertOrThrow throws on failure instead of returning -1, so -1 can never be written
            // as a flag. Example: a new row with _id 42 gets flag "42", which getEntity later
            // matches.
            long id = sql.insertOrThrow("check_table_add", null, cv);
            String sql_up = "update 'check_table_add' set flag=? where _id=?";
            sql.execSQL(sql_up, new String[]{String.valueOf(id), String.valueOf(id)});
            sql.setTransactionSuccessful();
            LogModel.i(TAG, "flag:" + id);
        } finally {
            if (sql != null) sql.endTransaction();
            UpDbHelper.getDBHelper(context).closeLink();
        }
        return getList(context, bundle);
    }

    /**
     * The added row named by mfg, kind, pre_date and flag. Never null: without a match, or on an
     * error (logged), an empty entity is returned.
     */
    public static CheckItemEntity getEntity(Context context, Bundle bundle) {
        // An empty entity with null text fields and color_flag 0, kept when no row matches.
        CheckItemEntity entity = new CheckItemEntity();
        String mfg = bundle.getString("mfg");
        String pre_date = bundle.getString("pre_date");
        String kind = bundle.getString("kind");
        String flag = bundle.getString("flag");
        Cursor cursor = null;
        try {
            SQLiteDatabase sql = UpDbHelper.getDBHelper(context).openLink();
            // position is not part of the condition, so the flag picks the row whatever part it
            // belongs to.
            String sel = "select * from 'check_table_add' where mfg=? and kind=? and pre_date=? and flag=?";
            cursor = sql.rawQuery(sel, new String[]{mfg, kind, pre_date, flag});
            if (cursor.moveToFirst()) {
                entity = readEntity(cursor);
            }
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
        } finally {
            if (cursor != null) cursor.close();
            UpDbHelper.getDBHelper(context).closeLink();
        }
        return entity;
    }

    /**
     * The entity of the cursor's current check_table_add row (a detail row, color_flag 1).
     */
    private static CheckItemEntity readEntity(Cursor cursor) {
        CheckItemEntity entity = new CheckItemEntity();
        entity.setColor_flag(1);
        // Column indexes are looked up by name on every call. mfg, kind, pre_date, position,
        // key_no, upload_flag and check_time are stored in the row but not copied to the entity.
        entity.setFlag(cursor.getString(cursor.getColumnIndex("flag")));
        entity.setMain_item(cursor.getString(cursor.getColumnIndex("main_item")));
        entity.setFirst_judge(cursor.getString(cursor.getColumnIndex("first_judge")));
        entity.setBad_coder(cursor.getString(cursor.getColumnIndex("bad_coder")));
        entity.setBad_item(cursor.getString(cursor.getColumnIndex("bad_item")));
        entity.setData(cursor.getString(cursor.getColumnIndex("data")));
        entity.setData_unit(cursor.getString(cursor.getColumnIndex("data_unit")));
        entity.setSecond_judge(cursor.getString(cursor.getColumnIndex("second_judge")));
        entity.setDuty_unit(cursor.getString(cursor.getColumnIndex("duty_unit")));
        entity.setDuty_grade(cursor.getString(cursor.getColumnIndex("duty_grade")));
        entity.setRemark(cursor.getString(cursor.getColumnIndex("remark")));
        entity.setPhoto1(cursor.getString(cursor.getColumnIndex("photo1")));
        entity.setPhoto2(cursor.getString(cursor.getColumnIndex("photo2")));
        return entity;
    }
}
